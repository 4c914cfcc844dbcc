/*
 * Plays a three-slide intro whose pages are advanced by a countdown timer rather than by the user,
 * and reports progress to a bar owned by its target fragment. onCreate needs a target fragment
 * that is an FTUEFragment, because it takes the progress bar from it and later hands control back
 * to it. onCreateView builds the pager, and only then may startSlideShow be called, since it
 * drives that pager. onPause cancels the timer and clears the started flag, so a later
 * startSlideShow call begins again from the first slide. When the timer finishes, the target
 * fragment is asked to launch the avatar screen.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.lanravo.R;
import com.lanravo.util.CustomDisabledViewpager;
import com.lanravo.util.LanravoPreferences;

import java.lang.ref.WeakReference;
import java.util.Timer;

public class FTUESlideFragment extends Fragment
{
  private static int mCurrentPage = -1;
  private CustomDisabledViewpager mImageSlideshowViewPager;
  private PagerAdapter mPagerAdapter;
  /**
   * Guards startSlideShow against starting a second timer; only onPause resets it.
   */
  private boolean mSlideShowStarted;
  private ProgressBar mProgressBar;
  private CountDownTimer mCountdownTimer;
  private LanravoPreferences prefGlobal;
  /**
   * The target fragment is held weakly, and onFinish dereferences it when the countdown ends.
   */
  private WeakReference<Fragment> parentFragment;
  private Timer timer=new Timer();

  public FTUESlideFragment()
  {
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    prefGlobal = LanravoPreferences.instance(getActivity());
    parentFragment = new WeakReference<>(getTargetFragment());
    mProgressBar = ((FTUEFragment) parentFragment.get()).getProgressBar();
  }
 
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
   
    View parent = inflater.inflate(R.layout.fragment_ftueslide, container, false);
    
    mImageSlideshowViewPager = (CustomDisabledViewpager) parent.findViewById(R.id.image_slideshow_viewpager);
    mImageSlideshowViewPager.setScrollDurationFactor(6); 
    mPagerAdapter = new ImageSlidePagerAdapter(getFragmentManager());
    setupPager();
    return parent;
  }

  private void setupPager()
  {
    mImageSlideshowViewPager.setAdapter(mPagerAdapter);
    mImageSlideshowViewPager.setPageTransformer(false, new DepthPageTransformer());
    mImageSlideshowViewPager.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return false;
      }
    });
  }

  public void startSlideShow()
  {
    if(mSlideShowStarted == true)
    {
      return;
    }
    mSlideShowStarted = true;
    LanravoPreferences pref = LanravoPreferences.instance(getActivity());
    // The setting is stored as a String of seconds, so a value that is not a number makes
    // Integer.valueOf throw before any timer starts.
    int totalTime = Integer.valueOf((String)pref.getSettings().get("intro.video.length"));
    final int LENGTH = totalTime*1000;
    // The division is done in int before the float conversion, so for a 10 s intro LENGTH is 10000
    // and each slide gets 3333 ms.
    final float TIME_PER_SLIDE = LENGTH/3;
    final int COUNTDOWN_TIME_MSECONDS = 25;
    mImageSlideshowViewPager.setCurrentItem(0,true);
    mCountdownTimer = new CountDownTimer(LENGTH, COUNTDOWN_TIME_MSECONDS)
    {
      public void onTick(long millisUntilFinished)
      {
        int timePassed = LENGTH - (int)millisUntilFinished;
        // Always rounding down, and capping at the max number of slides
        int pageNo = Math.min((int) Math.floor(timePassed / TIME_PER_SLIDE), 2);

        // For example, 5000 ms into a 10000 ms intro gives 5000 * 0.01 = 50 percent.
        int percentDone = (int) (timePassed * (100.0 / LENGTH));
        mProgressBar.setProgress(percentDone);
        // Ticks arrive every 25 ms, so the page is changed only when the computed index differs;
        // otherwise the smooth scroll would restart on every tick.
        if(mImageSlideshowViewPager.getCurrentItem() != pageNo)
        {
          mImageSlideshowViewPager.setCurrentItem(pageNo, true);
        }
      }
      public void onFinish()
      {
        ((FTUEFragment) parentFragment.get()).launchAvatarScreen();
      }
    };
    mCountdownTimer.start();
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Dropping the timer and clearing the flag lets a later startSlideShow build a fresh countdown
    // from zero instead of returning early.
    mSlideShowStarted = false;
    if (mCountdownTimer != null)
    {
      mCountdownTimer.cancel();
    }
    mCountdownTimer = null;
  }

  /**
   * The page to the left slides normally, while the page to the right, at positions in (0,1], is
   * held in place, faded and shrunk. At position 0.5 it gets alpha 0.5, scale 0.75 + 0.25 * 0.5 =
   * 0.875 and translationX of minus half its width, which cancels the pager's own offset.
   */
  public class DepthPageTransformer implements ViewPager.PageTransformer 
  {

    private static final float MIN_SCALE = 0.75f;

    public void transformPage(View view, float position) 
    {
      int pageWidth = view.getWidth();
      if (position < -1) 
      { // [-Infinity,-1)
          // This page is way off-screen to the left.
        view.setAlpha(0);
      } 
      else if (position <= 0)
      { // [-1,0]
          // Use the default slide transition when moving to the left page
        view.setAlpha(1);
        // These properties are reset because the same view may still carry the scale and offset it
        // was given while it was in the (0,1] range.
        view.setTranslationX(0);
        view.setScaleX(1);
        view.setScaleY(1);
      } 
      else if (position <= 1)
      { // (0,1]
          // Fade the page out.
        view.setAlpha(1 - position);

          // Counteract the default slide transition
        view.setTranslationX(pageWidth * -position);
        float scaleFactor = MIN_SCALE
          + (1 - MIN_SCALE) * (1 - Math.abs(position));
        view.setScaleX(scaleFactor);
        view.setScaleY(scaleFactor);
      } 
      else 
      { // (1,+Infinity]
        // This page is way off-screen to the right.
        view.setAlpha(0);
      }
    }
  }
  /**
   * The pager has a fixed count of 3, which matches the cap of index 2 used in onTick.
   */
  private class ImageSlidePagerAdapter extends FragmentStatePagerAdapter 
  {
    ImageSlidePagerAdapter(FragmentManager fragmentManager) 
    {
      super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) 
    {
      return ImageSlideFragment.newInstance(position);
    }

    @Override
    public int getCount() 
    {
      return 3;
    }
  }

}
