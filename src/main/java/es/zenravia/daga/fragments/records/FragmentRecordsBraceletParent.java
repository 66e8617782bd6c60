/*
 * Hosts a ViewPager of bracelet history pages, built by ViewPagerAdapterBracelet on this
 * fragment's child fragment manager, with a DotsIndicator attached to the pager. The page change
 * listener stores the selected position in currentPage. For positions 0 and 1 it sets the bracelet
 * history title; other positions leave the title as it is.
 */
package es.zenravia.daga.fragments.records;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import es.zenravia.daga.R;
import es.zenravia.daga.adapter.ViewPagerAdapterBracelet;
import es.zenravia.daga.fragments.base.BaseFragment;

public class FragmentRecordsBraceletParent extends BaseFragment {

    private ViewPager pager;
    /**
     * Package-private; set to 0 when the view is created and updated on each page selection.
     */
    int currentPage;
    private DotsIndicator circlePageIndicator;

    public static FragmentRecordsBraceletParent newInstance() {
        FragmentRecordsBraceletParent fragment = new FragmentRecordsBraceletParent();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_records_bracelet_parent, container, false);
        pager = (ViewPager) rootView.findViewById(R.id.bracelet_records_viewpager);
        // The adapter is set before the indicator is attached, so the indicator has pages to
        // count.
        pager.setAdapter(buildAdapter());
        currentPage = 0;
        circlePageIndicator = (DotsIndicator) rootView.findViewById(R.id.bracelet_records_pageIndicator);
        circlePageIndicator.setViewPager(pager);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                // onPageSelected is not called for the page shown first, so these titles are set
                // only after the user changes page.
                switch (position) {
                    case 0:
                        setUpToolbar(getString(R.string.title_bracelet_history));
                        break;
                    case 1:
                        setUpToolbar(getString(R.string.title_bracelet_history));
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                //Do nothing
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //Do nothing
            }
        });
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private PagerAdapter buildAdapter() {
        // The child fragment manager ties the page fragments to this fragment's lifecycle rather
        // than to the activity's.
        return (new ViewPagerAdapterBracelet(getActivity(), getChildFragmentManager()));
    }

}
