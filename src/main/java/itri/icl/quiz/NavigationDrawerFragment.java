/*
 * Builds the drawer's view: a header showing the player's name and selected card, with a list of
 * five section titles appended below it. A tap on a list item or on the card image closes the
 * drawer and reports to the host activity, which must implement NavigationDrawerCallbacks.
 * onAttach stores the host before onCreate calls selectItem(0), so the host always hears position
 * 0 first. Closing works only after setUp has supplied the DrawerLayout and the drawer's container
 * view; until then closeDrawer does nothing. The header reads UserInfo and Prop through static
 * getters, after instances of both are created with the activity.
 */
package itri.icl.quiz;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import itri.icl.quiz.tool.Prop;
import itri.icl.quiz.tool.UserInfo;

/**
 * The navigation drawer: the signed-in user, the player's name and card, and the list of pages
 * (Home, Stage, Build, Setting, Exit). Item 0 is selected when it starts.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * The host activity must implement both methods: positions 0 to 4 follow the order of the
     * adapter's titles, and onCardimgClick fires from the header's card image.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
        void onCardimgClick();
    }

    /**
     * Public so other classes can reach the header's views; HomeTest looks up drawer_name, img and
     * the login buttons through it.
     */
    public LinearLayout mDrawerLinearLayout;
    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement NavigationDrawerCallbacks.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach has already set mCallbacks by now, so the host receives position 0 before any
        // view exists.
        selectItem(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns this layout itself from onCreateView.
        mDrawerLinearLayout = (LinearLayout) inflater.inflate(R.layout.fragment_navigation_drawer_linearlayout, container, false);
        // The header is passed as parent only so the list gets LinearLayout params; addView below
        // appends it after the header's own children.
        ListView mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, mDrawerLinearLayout, false);
        // Adapter position n shows title_section(n+1), and selectItem receives that same position.
        mDrawerListView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.menu_layout, R.id.text,
                new String[] { getString(R.string.title_section1), getString(R.string.title_section2),
                        getString(R.string.title_section3), getString(R.string.title_section4),
                        getString(R.string.title_section5) }));
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        mDrawerLinearLayout.addView(mDrawerListView);

        // Both objects are created with the activity before the static getters below are read, the
        // same order HomeTest uses before UserInfo.getName.
        new Prop(getActivity());
        new UserInfo(getActivity());
        ((TextView) mDrawerLinearLayout.findViewById(R.id.drawer_name)).setText(UserInfo.getName());
        ((TextView) mDrawerLinearLayout.findViewById(R.id.drawer_card_name)).setText(Prop.getSelectInfo().name);
        ImageView img = (ImageView) mDrawerLinearLayout.findViewById(R.id.img);
        // img holds a drawable resource id, not a bitmap.
        img.setImageResource(Prop.getSelectInfo().img);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer is closed before the host is told, so the page it opens is not
                // covered.
                closeDrawer();
                mCallbacks.onCardimgClick();
            }
        });
        return mDrawerLinearLayout;
    }

    /**
     * Must run before any closing has an effect; fragmentId is looked up in the activity, not in
     * this fragment's view.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
    }

    /**
     * Shared by list taps and onCreate; the null check covers a call made before onAttach.
     */
    public void selectItem(int position) {
        closeDrawer();
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    /**
     * Does nothing while setUp has not been called.
     */
    private void closeDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }
}
