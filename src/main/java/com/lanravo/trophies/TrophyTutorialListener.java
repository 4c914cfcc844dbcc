/*
 * Single callback by which the trophy tutorial tells its host the user went on.
 */
package com.lanravo.trophies;

public interface TrophyTutorialListener {

    /**
     * The user tapped the button of the trophy tutorial.
     */
    void onTrophyTutorialClicked();
}
