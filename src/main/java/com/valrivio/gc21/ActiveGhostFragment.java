/*
 * Lists the local ghosts for one game mode, optionally narrowed to a single track, read from an
 * external profile XML file. onCreateView fills a track spinner in the host toolbar, loads and
 * sorts the ghosts through readGhosts, and gives them to an ActiveGhostAdapter. Each spinner
 * choice rewrites mTrack, rereads the file and swaps in a new adapter. The host activity must
 * implement OnListFragmentInteractionListener, which receives the ghost a user taps. The spinner
 * layout is shown in onCreateView and hidden again in onDestroyView.
 */
package com.valrivio.gc21;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class ActiveGhostFragment extends Fragment {

    /**
     * Track filter, where an empty string means all tracks; readGhosts compares it with each
     * ghost's track.
     */
    private String mTrack = "";
    /**
     * readGhosts keeps only ghosts whose mode equals this string exactly.
     */
    private String mMode = "";
    private OnListFragmentInteractionListener mListener;
    /**
     * Spinner entries: index 0 is the "all tracks" label and index i is gc21.tracksLong entry i-1,
     * which lines up with gc21.tracksShort entry i-1.
     */
    private final List<String> finalTrackList = new ArrayList<>();
    private RecyclerView recyclerView;

    @SuppressWarnings("unused")
    public static ActiveGhostFragment newInstance(String track, String mode) {
        ActiveGhostFragment fragment = new ActiveGhostFragment();
        fragment.setTrack(track);
        fragment.setMode(mode);
        return fragment;
    }

    public void setTrack(String track) {
        mTrack = track;
    }

    public void setMode(String mode) {
        mMode = mode;
    }

    public ActiveGhostFragment() {
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException when the host cannot receive item clicks, since
        // adapters are built with this listener.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_activeghost_list, container,false);

        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }
        setHasOptionsMenu(false);

        // Add Spinner
        finalTrackList.clear();
        finalTrackList.add(getString(R.string.tracks_all));
        finalTrackList.addAll(gc21.tracksLong);

        RelativeLayout spinnerLayout = getActivity().findViewById(R.id.my_toolbar_layout_active);
        Spinner spinner = getActivity().findViewById(R.id.spinner_tracks);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.track_spinner, finalTrackList);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.track_spinner_dropdown);
        spinner.setAdapter(spinnerArrayAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Maps the spinner index back to a short track code; e.g. position 3 selects
                // gc21.tracksShort.get(2), while position 0 clears the filter.
                if (position == 0) mTrack = "";
                else mTrack = gc21.tracksShort.get(position - 1);
                // Reloads only once the list view has been assigned further down; each reload also
                // records the choice in gc21.lastTrack.
                if (null != recyclerView) {
                    gc21.lastTrack = mTrack;
                    List<Ghost> ghosts = new ArrayList<>();
                    // A true result means reading the file failed, so a toast is shown, but any
                    // ghosts read before the failure are still listed.
                    if (readGhosts(ghosts)) {
                        gc21.showToast(getActivity(), getString(R.string.toast_active_read_failed), Toast.LENGTH_LONG);
                    }
                    Collections.sort(ghosts);
                    recyclerView.setAdapter(new ActiveGhostAdapter(getActivity(), ghosts, mListener));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        if (mTrack.equals("")) {
            spinner.setSelection(0);
        } else {
            // Selects the entry for the current filter; a code missing from tracksShort gives
            // indexOf -1, so position 0 ("all tracks") is selected.
            spinner.setSelection(gc21.tracksShort.indexOf(mTrack) + 1);
        }
        spinnerLayout.setVisibility(View.VISIBLE);

        // Set the adapter
        List<Ghost> ghosts = new ArrayList<>();
        if (readGhosts(ghosts)) {
            gc21.showToast(getActivity(), getString(R.string.toast_active_read_failed), Toast.LENGTH_LONG);
        }
        Collections.sort(ghosts);
        // The adapter is attached only when the inflated root is itself the RecyclerView;
        // otherwise recyclerView stays null and spinner changes do not reload.
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            recyclerView = (RecyclerView) view;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(new ActiveGhostAdapter(context, ghosts, mListener));
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the toolbar spinner that onCreateView made visible, so other screens do not show
        // it.
        RelativeLayout spinnerLayout = getActivity().findViewById(R.id.my_toolbar_layout_active);
        spinnerLayout.setVisibility(View.GONE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Consumes the settings item without doing anything, so it is not passed on to the default
        // handling.
        if (item.getItemId() == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true only when an IOException interrupts reading; a missing file returns false and
     * leaves the list empty. Ghosts are added to the caller's list as they are accepted.
     */
    public boolean readGhosts(List<Ghost> ghosts) {

        File fileProfile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Android/data/com.valrivio.oc19.mobile/files/OfflineProfiles.xml");
        if (fileProfile.exists()) {
            String nick = "";
            BufferedReader br = null;
            String sCurrentLine;
            try {
                br = new BufferedReader(new FileReader(fileProfile));
                // Scans line by line: each Nickname line updates the current nick, which is then
                // applied to every GhostDataPair line that follows until the next Nickname.
                while ((sCurrentLine = br.readLine()) != null) {
                    int start = sCurrentLine.indexOf("<Nickname>");
                    if (start > -1) {
                        // The closing tag is searched from index 10, the length of "<Nickname>",
                        // not from where the opening tag was found.
                        int end = sCurrentLine.indexOf("</Nickname>", "<Nickname>".length());
                        if (end > -1) nick = sCurrentLine.substring(start + "<Nickname>".length(), end);
                    }
                    if (sCurrentLine.indexOf("<GhostDataPair Data=") > -1) {
                        Ghost g = new Ghost(nick, sCurrentLine);
                        // An empty name marks a line that Ghost could not parse, so it is skipped.
                        if (!g.name.equals("")) {
                            if (mMode.equals(g.mode)) {
                                if (mTrack.equals("") || mTrack.equals(g.track)) {
                                    GhostValidate.Error err = GhostValidate.validate(g);
                                    // Ghosts that are OK or UPDATED are kept; any other result
                                    // shows a toast whose "error" placeholder is replaced by the
                                    // error's name, and the ghost is dropped.
                                    if ((err != GhostValidate.Error.OK) && (err != GhostValidate.Error.UPDATED)) {
                                        String strMsg = getString(R.string.toast_ghost_invalid).replace("error", err.toString());
                                        gc21.showToast(getActivity(), strMsg, Toast.LENGTH_LONG);
                                    } else {
                                        ghosts.add(g);
                                    }
                                }
                            }
                        }
                    }
                }
                br.close();
            } catch (IOException e) {
                if (null != br) {
                    try {
                        br.close();
                    } catch (IOException e2) {

                    }
                }
                // The reader is closed on the error path too, and any failure while closing is
                // ignored so that the read error is what gets reported.
                return true;
            }
        }
        return false;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnListFragmentInteractionListener {
        /**
         * Called with the ghost bound to a tapped row.
         */
        void onActiveGhostListInteraction(Ghost item);
    }
}
