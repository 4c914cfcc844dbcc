/*
 * Lists a user's trophies in a RecyclerView with upcoming and completed tabs, under a header
 * showing earned versus total. onCreate takes the user id from the arguments or from the stored
 * user. onActivityCreated either restores the trophy array from saved state or fetches it, moves
 * AWARDED trophies to the front and shows the non-claimed ones; either way it then fetches the
 * profile for the header. trophyItems is the master array that the tab filters, claim updates and
 * the tutorial callback all read. Only the logged-in user's own AWARDED trophies can be claimed; a
 * successful claim refreshes the header and shows a claimed dialog.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.RecyclerViewFragment;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.fragment.dialog.TrophyClaimedDialog;
import com.lanravo.fragment.dialog.TrophyTutorialDialog;
import com.lanravo.model.Trophy;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;
import com.lanravo.trophies.TrophyAdapter;
import com.lanravo.trophies.TrophyClaimListener;
import com.lanravo.trophies.TrophyTutorialListener;
import com.lanravo.util.BackStackMonitor;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.widget.FontButton;
import com.lanravo.widget.FontTextView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import retrofit.LanravoError;

public class TrophyHomeFragment extends RecyclerViewFragment implements BackStackMonitor,
    TrophyAdapter.OnTrophyClickListener, TrophyClaimListener, TrophyTutorialListener {

  private static final String TROPHIES = ".userTrophies";
  private static final String USER_ID = ".userID";

  private ProgressBar trophiesProgress;
  /**
   * Null until trophies are loaded or restored; the tab handlers check for null before filtering.
   */
  private Trophy[] trophyItems;
  private FontButton upcomingBtn, completedBtn;
  private TrophyAdapter trophiesItemAdapter;
  private FontTextView progressLbl;
  private UserProfile userProfile;
  private User user;
  private String userId;
  private LanravoUserPreferences prefs;

  @Override
  public String getTitle() {
    return "TROPHY";
  }

  @Override
  public void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
    prefs = LanravoUserPreferences.instance( getActivity() );
    // When the id comes from the arguments, the user field stays null.
    if( getArguments() != null && getArguments().containsKey( USER_ID ) ) {
      userId = getArguments().getString( USER_ID );
    } else {
      user = prefs.getUser();
      userId = user.getId();
    }
  }

  @Override
  public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
    View view = inflater.inflate( R.layout.skz_fragment_trophy_home, container, false );
    ImageView bg = byId( view, R.id.skz_trophy_bg );
    Picasso.with( getActivity() ).load( R.drawable.bg_app ).fit().into( bg );
    trophiesProgress = byId( view, R.id.skz_trophy_progressbar );
    progressLbl = byId( view, R.id.skz_trophy_progress_lbl );
    setRecyclerView( byId( view, R.id.skz_trophy_recyclerview ) );
    getRecyclerView().setLayoutManager( new LinearLayoutManager( getActivity() ) );
    upcomingBtn = byIdWithClick( view, R.id.skz_trophy_upcoming_btn, new View.OnClickListener() {
      @Override
      public void onClick( View aView ) {
        if( trophyItems != null ) {
          completedBtn.setSelected( false );
          upcomingBtn.setSelected( true );
          filterTrophiesCollectionByClaimState( false );
        }
      }
    } );
    // Upcoming starts selected to match the initial filterTrophiesCollectionByClaimState(false)
    // after loading.
    upcomingBtn.setSelected( true );

    completedBtn = byIdWithClick( view, R.id.skz_trophy_completed_btn, new View.OnClickListener() {
      @Override
      public void onClick( View aView ) {
        if( trophyItems != null ) {
          completedBtn.setSelected( true );
          upcomingBtn.setSelected( false );
          filterTrophiesCollectionByClaimState( true );
        }
      }
    } );
    completedBtn.setSelected( false );
    return view;
  }

  /**
   * Each AWARDED trophy is inserted at index 0, so awarded ones end up reversed and the others
   * keep their order, e.g. [A1, U, A2] becomes [A2, A1, U].
   */
  private Trophy[] moveAwardedTrophiesTop( Trophy[] aTrophies ) {
    List<Trophy> trophiesList = new ArrayList<>();
    for( Trophy trophyItem : aTrophies ) {
      if( trophyItem.getState().equalsIgnoreCase( "AWARDED" ) ) {
        trophiesList.add( 0, trophyItem );
      } else {
        trophiesList.add( trophyItem );
      }
    }

    Trophy[] result = new Trophy[ trophiesList.size() ];
    trophiesList.toArray( result );
    return result;
  }

  /**
   * Replaces every entry whose id matches, ignoring case, with the given trophy and rebuilds the
   * array. With no match, the array is rebuilt with the same contents.
   */
  private void updateClaimedTrophy( Trophy aTrophy ) {
    List<Trophy> trophiesList = new ArrayList<>();
    for( Trophy trophyItem : trophyItems ) {
      if( trophyItem.getId().equalsIgnoreCase( aTrophy.getId() ) ) {
        trophiesList.add( aTrophy );
      } else {
        trophiesList.add( trophyItem );
      }
    }
    trophyItems = new Trophy[ trophiesList.size() ];
    trophiesList.toArray( trophyItems );
  }

  /**
   * true keeps only CLAIMED trophies; false keeps everything else, AWARDED included. A new adapter
   * is built on every call.
   */
  private void filterTrophiesCollectionByClaimState( boolean aState ) {
    List<Trophy> trophiesList = new ArrayList<>();
    for( Trophy trophyItem : trophyItems ) {
      if( aState == trophyItem.getState().equalsIgnoreCase( "CLAIMED" ) ) {
        trophiesList.add( trophyItem );
      }
    }
    Trophy[] upcomingTrophies = new Trophy[ trophiesList.size() ];
    trophiesList.toArray( upcomingTrophies );
    trophiesItemAdapter = new TrophyAdapter( getActivity(), upcomingTrophies, this );
    if( trophiesItemAdapter != null ) {
      setAdapter( trophiesItemAdapter );
    }
  }

  /**
   * Stops at the first AWARDED trophy and returns false for an empty array.
   */
  private boolean hasAvailableTrophiesCollection() {
    boolean found = false;
    for( Trophy trophyItem : trophyItems ) {
      if( trophyItem.getState().equalsIgnoreCase( "AWARDED" ) ) {
        found = true;
        break;
      }
    }

    return found;
  }

  @Override
  public void onSaveInstanceState( Bundle aState ) {
    // State is saved only after a load, and restore checks for TROPHIES, so a fragment saved
    // before loading fetches again.
    if( trophyItems != null ) {
      aState.putParcelableArray( TROPHIES, trophyItems );
      aState.putString( USER_ID, userId );
    }
    super.onSaveInstanceState( aState );
  }

  @Override
  public void onActivityCreated( Bundle savedInstanceState ) {
    super.onActivityCreated( savedInstanceState );
    getActivity().setTitle( R.string.skz_trophies_title );

    if( savedInstanceState != null && savedInstanceState.containsKey( TROPHIES ) ) {
      trophyItems = (Trophy[]) savedInstanceState.getParcelableArray( TROPHIES );
      userId = savedInstanceState.getString( USER_ID );
      setAdapter( new TrophyAdapter( getActivity(), savedInstanceState, this ) );
    } else {
      ProgressModalDialog.show( getFragmentManager() );
      // Captured before the asynchronous call so the callbacks dismiss the modal and show dialogs
      // through the same manager.
      final FragmentManager fragmentManager = getFragmentManager();
      final FragmentActivity activity = getActivity();
      UserApi userApi = ApiClient.getInstance( activity ).user();
      userApi.getTrophies( userId, new LanravoCallback<Trophy[]>( activity ) {
        @Override
        public void success( Trophy[] trophyCollection ) {
          ProgressModalDialog.dismiss( fragmentManager );
          trophyItems = moveAwardedTrophiesTop( trophyCollection );
          filterTrophiesCollectionByClaimState( false );
          // The tutorial appears only if the preferences say it has not been seen and at least one
          // trophy is AWARDED. It targets this fragment, which implements TrophyTutorialListener.
          if( !prefs.hasSeenTrophies() && hasAvailableTrophiesCollection() ) {
            TrophyTutorialDialog tutorialDialog = TrophyTutorialDialog.newInstance();
            tutorialDialog.setTargetFragment( TrophyHomeFragment.this, 0 );
            tutorialDialog.show( fragmentManager, "tutorial" );
          }
        }

        @Override
        public void failure( final LanravoError aError ) {
          ProgressModalDialog.dismiss( fragmentManager );
        }
      } );
    }
    // Runs on both the restore and the fetch path, so the header is always requested.
    getUserProfile();
  }

  private void getUserProfile() {
    UserApi userApi = ApiClient.getInstance( getActivity() ).user();
    userApi.getUserProfile( userId, new LanravoCallback<UserProfile>( getActivity() ) {
      @Override
      public void success( UserProfile userProf ) {
        userProfile = userProf;
        updateHeader();
      }

      // A failed profile request leaves the header as it was.
      @Override
      public void failure( final LanravoError aError ) {
      }
    } );
  }

  @Override
  public void onTrophyClaim( Trophy aTrophy ) {
    // Claims go ahead only when viewing the logged-in user's own trophies and the trophy is
    // AWARDED; otherwise the call does nothing.
    if( userId.equalsIgnoreCase( prefs.getUser().getId() ) && aTrophy.getState().equalsIgnoreCase( "AWARDED" ) ) {
      UserApi userApi = ApiClient.getInstance( getActivity() ).user();
      Trophy claimedTrophy = Trophy.createClaimTrophy();
      final FragmentActivity activity = getActivity();
      final FragmentManager fragmentManager = getFragmentManager();
      ProgressModalDialog.show( fragmentManager );
      userApi.claimTrophy( userId, aTrophy.getId(), claimedTrophy, new LanravoCallback<Trophy>( activity ) {
        @Override
        public void success( Trophy claimedTrophy ) {
          ProgressModalDialog.dismiss( fragmentManager );
          // Re-fetching the profile updates the earned count in the header after the claim.
          getUserProfile();
          claimedTrophy.getState();
          TrophyClaimedDialog dialog = TrophyClaimedDialog.newInstance(claimedTrophy);
          dialog.setTargetFragment( TrophyHomeFragment.this, 0 );
          dialog.show( fragmentManager, "claimed" );
        }

        @Override
        public void failure( LanravoError aError ) {
          ProgressModalDialog.dismiss( fragmentManager );
        }
      } );
    }
  }

  private void updateHeader() {
    int completed = userProfile.getTrophiesEarned();
    int total = userProfile.getTrophiesTotal();
    // For example, 3 earned of 12 gives 0.25, a bar of 25 and the label "3/12". A total of 0 makes
    // the float division Infinity or NaN.
    float progress = ( (float) completed ) / total;
    trophiesProgress.setProgress( (int) ( progress * 100 ) );
    progressLbl.setText( completed + "/" + total );
  }

  @Override
  public boolean onBackPressed() {
    // Always returns false, never consuming the back press.
    return false;
  }

  @Override
  public void onTrophyClaimClicked( Trophy aTrophy ) {
    // Swaps in the updated trophy and reshows the non-claimed list. The tab buttons' selected
    // state is not changed here.
    updateClaimedTrophy( aTrophy );
    filterTrophiesCollectionByClaimState( false );
  }

  @Override
  public void onTrophyTutorialClicked() {
    // Relies on moveAwardedTrophiesTop having put an AWARDED trophy first. trophyItems must
    // already be loaded, since it is dereferenced without a null check.
    if( trophyItems.length > 0 && trophyItems[0].getState().equalsIgnoreCase( "AWARDED" ) ) {
      onTrophyClaim( trophyItems[0] );
    }
  }
}
