/*
 * One page of a three-slide introduction, chosen by the index stored in its arguments by
 * newInstance. onCreateView maps indexes 0 to 2 to a drawable, title and description, shows the
 * image with rounded corners and the title in upper case. Any other index returns the layout with
 * its views left unset.
 */
package com.lanravo.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.react.LanravoModule;

public class ImageSlideFragment extends Fragment {

    /**
     * Holds -1 until onCreateView reads the argument.
     */
    private int mImgIndex = -1;
    private String mTitle;
    private String mDescription;
    private TextView mHeadingTitleText;
    private TextView mDescriptionText;

    public static final String IMAGE_SLIDE_INDEX = "com.lanravo.fragment.ImageSlideFragment.ImgIndex";

    /**
     * Creates a slide for positions 0 to 2; other positions produce a blank slide.
     */
    public static ImageSlideFragment newInstance(int imagePosition) {

        Bundle imageBundle = new Bundle();
        imageBundle.putInt(IMAGE_SLIDE_INDEX, imagePosition);
        ImageSlideFragment imgSlide = new ImageSlideFragment();
        imgSlide.setArguments(imageBundle);

        return imgSlide;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The app label is prefixed only to the first slide's description.
        String appName = LanravoModule.getAppLabel(getContext());

        View view = inflater.inflate(R.layout.fragment_image_slide, container, false);

        //Reading index data
        mImgIndex = getArguments().getInt(IMAGE_SLIDE_INDEX);

        ImageView img = (ImageView) view.findViewById(R.id.image_slide_image_view);
        mHeadingTitleText = (TextView) view.findViewById(R.id.title_text);
        mDescriptionText = (TextView) view.findViewById(R.id.description_text);
        // -1 marks that no case matched, which skips filling the views.
        int imageId = -1;

        switch (mImgIndex) {
            case 0:
                imageId = R.drawable.gfx_ftue_one_low_2x;
                mTitle = getResources().getString(R.string.skz_slide_title_1);
                mDescription = appName + " " + getResources().getString(R.string.skz_slide_description_1);
                break;
            case 1:
                imageId = R.drawable.gfx_ftue_two_low_2x;
                mTitle = getResources().getString(R.string.skz_slide_title_2);
                mDescription = getResources().getString(R.string.skz_slide_description_2);
                break;
            case 2:
                imageId = R.drawable.gfx_ftue_three_low_2x;
                mTitle = getResources().getString(R.string.skz_slide_title_3);
                mDescription = getResources().getString(R.string.skz_slide_description_3);
                break;
        }

        // For an index outside 0 to 2, mTitle stays null, so this guard also keeps toUpperCase
        // from running on it.
        if (imageId != -1) {
            Resources res = getResources();
            Bitmap bitmap = BitmapFactory.decodeResource(res, imageId);
            RoundedBitmapDrawable roundImage = RoundedBitmapDrawableFactory.create(res, bitmap);
            // Corner radius of 40 applied to the decoded bitmap before it is shown.
            roundImage.setCornerRadius(40.0f);
            img.setImageDrawable(roundImage);
            mHeadingTitleText.setText(mTitle.toUpperCase());
            mDescriptionText.setText(mDescription);
        }
        return view;
    }
}
