/*
 * Shows the ghost files for one game mode and optionally one track, with the track picked from a
 * spinner in the host activity's toolbar. readGhostFiles first moves matching files out of a
 * Bluetooth folder if that preference is on, then filters the app data folder by weather marker,
 * suffix, mode prefix and track, and parses and validates each file. Every caller sorts the result
 * by file name and installs a new GhostFileAdapter. The list is rebuilt this way on a spinner
 * change and on the menu actions that flip "showtime", because the adapter reads that preference
 * only when built. The host activity must implement OnListFragmentInteractionListener, which
 * receives clicked ghosts.
 */
package com.valrivio.gc21;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/*
 * listet Ghost-Dateien auf
 */

public class GhostFileFragment extends Fragment {

    private OnListFragmentInteractionListener mListener;
    /**
     * Lower-cased and used as the required file name prefix; an empty value matches every mode.
     */
    private String mMode = "";
    /**
     * Short track code, or empty for all tracks; the spinner listener overwrites it.
     */
    private String mTrack = "";
    private RecyclerView recyclerView;
    /**
     * Spinner entries: index 0 is the all-tracks entry and index n is tracksLong[n-1], which must
     * line up with tracksShort[n-1].
     */
    private final List<String> finalTrackList = new ArrayList<>();

    /**
     * Track is a short code as in gc21.tracksShort, or empty for all tracks; mode is matched as a
     * case-insensitive file name prefix.
     */
    public static GhostFileFragment newInstance(String track, String mode) {
        GhostFileFragment fragment = new GhostFileFragment();
        fragment.setTrack(track);
        fragment.setMode(mode);
        return fragment;
    }

    public void setTrack(String track) { mTrack = track; }
    public void setMode(String mode) { mMode = mode; }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stops at once when the host cannot receive ghost clicks, since every adapter is given
        // this listener.
        if (context instanceof GhostFileFragment.OnListFragmentInteractionListener) {
            mListener = (GhostFileFragment.OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ghostfile_list, container, false);

        // Set title bar
        ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
        }
        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        // fill spinner with tracks and activate. Selecting track lets fragment update list
        finalTrackList.clear();
        finalTrackList.add(getString(R.string.tracks_all));
        // The extra first entry makes spinner positions one higher than tracksShort indexes.
        finalTrackList.addAll(gc21.tracksLong);

        // Spinner and its layout belong to the activity's toolbar, not to this fragment's view, so
        // onDestroyView hides them again.
        RelativeLayout spinnerLayout =  getActivity().findViewById(R.id.my_toolbar_layout_active);
        Spinner spinner = getActivity().findViewById(R.id.spinner_tracks);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.track_spinner, finalTrackList);
        adapter.setDropDownViewResource(R.layout.track_spinner_dropdown);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Position 2 maps to tracksShort[1]; position 0 clears the track filter.
                if (position==0) mTrack = "";
                else mTrack = gc21.tracksShort.get(position-1);

                // recyclerView is null until the RecyclerView below is set up; in that case only
                // mTrack changes, and the first list read uses it.
                if (recyclerView != null) {
                    gc21.lastTrack = mTrack;

                    final List<Ghost> tmpList = new ArrayList<>();
                    // A true result means the folder could not be listed; the toast is shown and
                    // the list is still installed, empty.
                    if(readGhostFiles(tmpList)) gc21.showToast(getActivity(),getString(R.string.toast_ghost_read_failed),Toast.LENGTH_LONG);
                    Collections.sort(tmpList, Ghost.FileNameComparator);
                    recyclerView.setAdapter(new GhostFileAdapter(getActivity(), tmpList, mListener));
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) { }
        });

        // indexOf gives -1 for an unknown code, which selects position 0, the all-tracks entry.
        if (mTrack.equals("")) spinner.setSelection(0);
        else spinner.setSelection(gc21.tracksShort.indexOf(mTrack)+1);
        spinnerLayout.setVisibility(View.VISIBLE);

        //read files
        final List<Ghost> tmpList = new ArrayList<>();
        if(readGhostFiles(tmpList)) gc21.showToast(getActivity(), getString(R.string.toast_ghost_read_failed),Toast.LENGTH_LONG);
        Collections.sort(tmpList, Ghost.FileNameComparator);

        // Only a layout whose root is a RecyclerView gets a list; otherwise recyclerView stays
        // null and spinner changes rebuild nothing.
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            recyclerView = (RecyclerView) view;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(new GhostFileAdapter(context, tmpList, mListener));
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        RelativeLayout spinnerLayout =  getActivity().findViewById(R.id.my_toolbar_layout_active);
        // Undoes the VISIBLE set in onCreateView, since the toolbar outlives this fragment's view.
        spinnerLayout.setVisibility(View.GONE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the detached activity is not kept; adapters built earlier keep their own
        // reference.
        mListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.file_itemlist, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override   // prepare menu and disable/hide time/sector display
    public void onPrepareOptionsMenu (Menu menu) {
        // showtime true means sector splits are on screen, so only the item that switches back to
        // times is offered, and the other way round.
        boolean is_time = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("showtime",false);
        MenuItem mi_time = menu.findItem(R.id.action_toggle_time_file);
        MenuItem mi_sect = menu.findItem(R.id.action_toggle_sector_file);
        if (is_time) {
            mi_time.setVisible(true);
            mi_sect.setVisible(false);
        } else {
            mi_time.setVisible(false);
            mi_sect.setVisible(true);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override   // menu actions
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        final List<Ghost> tmpList = new ArrayList<>();

        switch (id) {
            case R.id.action_toggle_time_file:      // show time
                // The new adapter reads "showtime" in its constructor, and apply updates the
                // in-memory preferences at once, so rebuilding right after shows the new format.
                // The files are read from disk again.
                sp.edit().putBoolean("showtime",false).apply();
                if(readGhostFiles(tmpList)) gc21.showToast(getActivity(),getString(R.string.toast_ghost_read_failed),Toast.LENGTH_LONG);
                Collections.sort(tmpList, Ghost.FileNameComparator);
                //noinspection ConstantConditions
                recyclerView.setAdapter(new GhostFileAdapter(recyclerView.getContext(),tmpList,mListener));
                return true;
            case R.id.action_toggle_sector_file:    // show sector
                // Same rebuild as above with showtime set to true, giving sector splits.
                sp.edit().putBoolean("showtime",true).apply();
                if(readGhostFiles(tmpList)) gc21.showToast(getActivity(),getString(R.string.toast_ghost_read_failed),Toast.LENGTH_LONG);
                Collections.sort(tmpList, Ghost.FileNameComparator);
                //noinspection ConstantConditions
                recyclerView.setAdapter(new GhostFileAdapter(recyclerView.getContext(),tmpList,mListener));
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public interface OnListFragmentInteractionListener {
        void onGhostFileListInteraction(Ghost item);
    }

    // read list of local Ghost files, store them in 'list' and return true if the directory could not be listed
    private boolean readGhostFiles(final List<Ghost> list) {

        String line;
        Ghost ghost;

        // move ghost files from the bluetooth folder into the data folder, if enabled in preferences
        boolean b_blue = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("bluetooth",false);
        if (b_blue) {
            File fBluetooth = new File(Environment.getExternalStorageDirectory(),"bluetooth");
            FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    // indexOf <= 0 rejects both a missing marker and one at the very start, so a
                    // weather marker must follow at least one character.
                    if (name.indexOf("_SUN_") <= 0 && name.indexOf("_ICE_") <= 0 && name.indexOf("_SNOW_") <= 0)
                        return false;
                    return name.toLowerCase(Locale.GERMANY).endsWith(".txt");
                }
            };
            // listFiles returns null if the folder is missing or cannot be read; then nothing is
            // moved.
            File files[] = fBluetooth.listFiles(filter);
            if (files!=null) {
                for (File file : files) {
                    if (file.isFile())
                        file.renameTo(new File(Environment.getExternalStorageDirectory(),"Android/data/com.valrivio.gc21/"+file.getName()));
                }
            }
        }

        // dataPath: <external storage>/Android/data/com.valrivio.gc21
        File fGhostsDir = new File(Environment.getExternalStorageDirectory(),"Android/data/com.valrivio.gc21");

        // Sort out Ghost files of interest: contains _SUN_, _ICE_ or _SNOW_, ends with .txt
        // and correct Track / Mode
        final String mode = mMode.toLowerCase(Locale.GERMANY);
        // Lower-cased copies so the comparisons below match names in any case.
        final String track = mTrack.toLowerCase(Locale.GERMANY);
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                if (name.indexOf("_SUN_") <= 0 && name.indexOf("_ICE_") <= 0 && name.indexOf("_SNOW_") <= 0)
                    return false;
                // From here the name is compared in lower case, so ".TXT" and a mode prefix in any
                // case still match.
                name = name.toLowerCase();
                if (!name.endsWith(".txt"))
                    return false;
                if (!name.startsWith(mode))
                    return false;
                if (mTrack.equals(""))
                    return true;
                else {
                    // The track code is expected right after the first three characters, between
                    // underscores: a three-letter code is checked at indexes 3 to 7, the
                    // four-letter "schl" at 3 to 8. A name passing the checks above is at least 10
                    // characters long, one character plus a marker plus ".txt", so both substrings
                    // stay in range.
                    if (track.equals("schl"))
                        return (name.substring(3, 9).equals("_" + track + "_"));
                    else
                        return (name.substring(3, 8).equals("_" + track + "_"));
                }
            }
        };

        // create array 'files' containing all relevant files
        File files[] = fGhostsDir.listFiles(filter);
        // A true result makes callers show the read-failed toast; a folder that can be listed but
        // is empty returns false.
        if ( files == null ) return true;

        // loop through files array, read and validate each Ghost and add it to list; read errors are ignored
        for (File f : files) {
            if (f.isFile()) {
                // Size and modification time come from the file system, not from the file
                // contents.
                ghost = new Ghost(f.getName(),f.length(),f.lastModified());
                try {
                    BufferedReader br = new BufferedReader(new FileReader(f));
                    while ((line = br.readLine()) != null) {
                        // Only GhostDataPair lines go to addLine; all other lines are skipped.
                        if (line.contains("<GhostDataPair")) ghost.addLine(line);   // ignore header and footer
                    }
                    br.close();
                } catch (IOException ignored) { }
                // The result is not checked: a ghost that fails validation keeps isValidated
                // false, and the adapter then shows its name and file info without checkpoints or
                // settings.
                GhostValidate.validate(ghost);
                list.add(ghost);
            }
        }
        return false;
    }

}
