/*
 * Runs the main screen that shows one selected ghost and acts on it, and fills the search filters
 * for downloads. State is shared through static fields of gc21: the current active, file and
 * search ghosts, the incoming file URI and the last chosen mode, track and weather. These are set
 * outside this fragment and read again in onResume, which rebuilds the screen from them each time.
 * onClick clears them through initGhostPart and initFilePart before passing control to the host
 * through OnFragmentInteractionListener. Edits to the external OfflineProfiles.xml all work the
 * same way: rename it to .old, stream it line by line into a new file with one change, then delete
 * the backup on success or rename it back on failure.
 */
package com.valrivio.gc21;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Doubles as the click listener for every button; onClick tells them apart by view id.
 */
public class MainFragment extends Fragment implements View.OnClickListener
{   private OnFragmentInteractionListener mListener;
    /**
     * Buttons show their state through alpha as well as enabled: 0.35 means dimmed and disabled,
     * 1.0 means usable, and 0.0 hides a button while it keeps its space in the layout.
     */
    private ImageButton btnShowFile;
    private ImageButton btnShowGhost;
    private ImageButton btnSaveGhost;
    private ImageButton btnDeleteFile;
    private ImageButton btnUpload;
    private ImageButton btnTellTime;
    private ImageButton btnShareFile;
    private ImageButton btnActivate;
    private ImageButton btnDownload;
    private ImageButton btnDownloadRace;
    private ImageButton btnDownload3tc;
    private ImageButton btnDownloadFsc;
    private ImageButton btnDownloadArchive;
    private ImageButton btnShowWeb;
    private ImageButton btnDeleteMulti;
    private ImageButton btnActivateMulti;
    private ImageButton btnControlsOn;
    private ImageButton btnControlsOff;
    /**
     * Two-line summary of the shown ghost: track, weather and time, then the name with the three
     * settings values, joined by a non-breaking space.
     */
    private TextView tvGhost;
    /**
     * Holds the proposed save name (name_time) for active and incoming ghosts, or the existing
     * file name for a ghost file; delete and share use this text as the file name.
     */
    private EditText etGhost;
    private Spinner spMode;
    private Spinner spTrack;
    private Spinner spWeather;
    /**
     * Set on each upload click, so that the retry callbacks can build a new upload task with it.
     */
    private Context mContext;
    /**
     * Profile line of a ghost read from an incoming URI; the save button writes this instead of
     * the active ghost while in intent mode.
     */
    private String intentGhostData = "";
    /**
     * Prefix convertMode(mode)_track_weather_ that saveGhost puts before the text typed in
     * etGhost; for mode text M, track T and weather W, the file is M_T_W_<text>.txt.
     */
    private String mPrefix = "";
    /**
     * Counts track spinner callbacks that are skipped while gc21.lastTrack is still empty, so the
     * first two selections do not get stored as the remembered track.
     */
    private int lastSpTrack = 0;
    /**
     * Checked by onResume before the tell button is turned back on for a ghost file; initFilePart
     * resets it to false.
     */
    private boolean isTelled = false;
    /**
     * Set once an activate click has been handled, so a later onResume leaves the activate button
     * dimmed for the same selection; initFilePart resets it.
     */
    private boolean isActivated = false;
    /**
     * Checked by onResume before the upload button is turned back on for a ghost file;
     * initFilePart resets it.
     */
    private boolean isUploaded = false;
    /**
     * True when the stored nickname matches one of a fixed list; together with a nonempty stored
     * password, it reveals the multi-profile and controls buttons in onResume.
     */
    private boolean isHangOverNick = false;
    /**
     * File waiting on the delete confirmation dialog; both dialog buttons read it and set it back
     * to null.
     */
    private File delFile = null;

    /**
     * Implemented by the host activity; this fragment passes 1 after show ghosts, 2 after show
     * files and 3 once gc21.mSearchValues has been filled for a download.
     */
    public interface OnFragmentInteractionListener
    {   void onMainFragmentInteraction(int id);
    }

    /**
     * Throws a RuntimeException when the host lacks the listener, so the listener is set for as
     * long as the fragment is attached.
     */
    @Override
    public void onAttach(Context context)
    {   super.onAttach(context);
        if(context instanceof OnFragmentInteractionListener)
        {   mListener = (OnFragmentInteractionListener)context;
        } else
        {   throw new RuntimeException(context.toString()+" must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Finds the views, sends every button to onClick and installs listeners that copy spinner
     * choices into gc21 fields. No ghost data is shown here; onResume does that each time the
     * fragment comes back.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {   View view = inflater.inflate(R.layout.fragment_main, container, false);

        // The cast assumes the host is an AppCompatActivity; an activity without an action bar is
        // simply skipped.
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();

        if(actionBar != null)
        {   actionBar.show();
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // No options menu is offered when the activity was started to handle an incoming file.
        if(!gc21.mStartFromIntent)
        {   setHasOptionsMenu(true);
        }

        spMode = view.findViewById(R.id.SpinnerMode);
        btnShowFile = view.findViewById(R.id.ButtonShowFiles);
        btnShowGhost = view.findViewById(R.id.ButtonShowGhosts);
        tvGhost = view.findViewById(R.id.TextViewGhost);
        etGhost = view.findViewById(R.id.EditTextGhost);
        btnSaveGhost = view.findViewById(R.id.ButtonSaveGhost);
        btnDeleteFile = view.findViewById(R.id.ButtonDeleteFile);
        btnUpload = view.findViewById(R.id.ButtonUpload);
        btnTellTime = view.findViewById(R.id.ButtonTellTime);
        btnShareFile = view.findViewById(R.id.ButtonShareFile);
        btnActivate = view.findViewById(R.id.ButtonActivate);
        spTrack = view.findViewById(R.id.SpinnerDownloadTrack);
        spWeather = view.findViewById(R.id.SpinnerDownloadWeather);
        btnDownload = view.findViewById(R.id.ButtonDownload);
        btnDownloadRace = view.findViewById(R.id.ButtonDownloadRace);
        btnDownload3tc = view.findViewById(R.id.ButtonDownload3tc);
        btnDownloadFsc = view.findViewById(R.id.ButtonDownloadFsc);
        btnDownloadArchive = view.findViewById(R.id.ButtonDownloadArchive);
        btnShowWeb = view.findViewById(R.id.ButtonShowWeb);
        btnDeleteMulti = view.findViewById(R.id.ButtonDeleteMulti);
        btnActivateMulti = view.findViewById(R.id.ButtonActivateMulti);
        btnControlsOn = view.findViewById(R.id.ButtonControlsOn);
        btnControlsOff = view.findViewById(R.id.ButtonControlsOff);

        btnShowFile.setOnClickListener(this);
        btnShowGhost.setOnClickListener(this);
        btnSaveGhost.setOnClickListener(this);
        btnDeleteFile.setOnClickListener(this);
        btnUpload.setOnClickListener(this);
        btnTellTime.setOnClickListener(this);
        btnShareFile.setOnClickListener(this);
        btnActivate.setOnClickListener(this);
        btnDownload.setOnClickListener(this);
        btnDownloadRace.setOnClickListener(this);
        btnDownload3tc.setOnClickListener(this);
        btnDownloadFsc.setOnClickListener(this);
        btnDownloadArchive.setOnClickListener(this);
        btnShowWeb.setOnClickListener(this);
        btnDeleteMulti.setOnClickListener(this);
        btnActivateMulti.setOnClickListener(this);
        btnControlsOn.setOnClickListener(this);
        btnControlsOff.setOnClickListener(this);

        // Save needs at least two characters: on each edit, empty or one-character text dims and
        // disables the save button, and longer text turns it back on.
        etGhost.addTextChangedListener(new TextWatcher()
        {   @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {   if(s.length() <= 1)
                {   btnSaveGhost.setAlpha(0.35f);
                    btnSaveGhost.setEnabled(false);
                } else
                {   btnSaveGhost.setAlpha(1.0f);
                    btnSaveGhost.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        // The chosen mode decides which download buttons are shown: modesNum "1" shows all five,
        // "6" only race, and any other value plain download and archive. initGhostPart applies the
        // same rules.
        spMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {   @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {   if(!gc21.mStartFromIntent)
                {   gc21.lastMode = gc21.modesProfile.get(position);
                }
                // The mode is remembered in gc21.lastMode only outside intent mode, so opening a
                // shared file leaves the stored mode unchanged.
                if(gc21.modesNum.get(position).equals("1"))
                {   btnDownload.setVisibility(View.VISIBLE);
                    btnDownloadRace.setVisibility(View.VISIBLE);
                    btnDownload3tc.setVisibility(View.VISIBLE);
                    btnDownloadFsc.setVisibility(View.VISIBLE);
                    btnDownloadArchive.setVisibility(View.VISIBLE);
                } else
                if(gc21.modesNum.get(position).equals("6"))
                {   btnDownload.setVisibility(View.INVISIBLE);
                    btnDownloadRace.setVisibility(View.VISIBLE);
                    btnDownload3tc.setVisibility(View.INVISIBLE);
                    btnDownloadFsc.setVisibility(View.INVISIBLE);
                    btnDownloadArchive.setVisibility(View.INVISIBLE);
                } else
                {   btnDownload.setVisibility(View.VISIBLE);
                    btnDownloadRace.setVisibility(View.INVISIBLE);
                    btnDownload3tc.setVisibility(View.INVISIBLE);
                    btnDownloadFsc.setVisibility(View.INVISIBLE);
                    btnDownloadArchive.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        // Reset before the track listener is attached, so the skip count starts at zero for this
        // view.
        lastSpTrack = 0;

        // While no track has been stored yet, the first two callbacks only raise the counter. For
        // example, with lastTrack empty, the calls at lastSpTrack 0 and 1 are skipped, and the
        // third stores tracksShort at the chosen position unless intent mode is on.
        spTrack.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {   @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {   if(gc21.lastTrack.equals("") && lastSpTrack < 2)
                {   lastSpTrack++;
                } else
                if(!gc21.mStartFromIntent)
                {   gc21.lastTrack = gc21.tracksShort.get(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        // Unlike the track spinner, weather has no skip counter; every selection outside intent
        // mode is stored.
        spWeather.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {   @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {   if(!gc21.mStartFromIntent)
                {   gc21.lastWeather = gc21.weatherShort.get(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        // tellTime sends its intent to one fixed package, so the tell button is removed from the
        // layout when that package is not installed.
        if(!isPackageInstalled("com.whatsapp"))
        {   btnTellTime.setVisibility(View.GONE);
        }

        // Heimlich
        String nick = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("nickname", "");
        // Names are compared in lower case, so the match ignores case; the flag is set only here,
        // so a nickname changed later counts once the view is created again.
        if(nick.toLowerCase().equals("memberalpha") ||nick.toLowerCase().equals("memberbravo") || nick.toLowerCase().equals("membercharlie") || nick.toLowerCase().equals("memberdelta") || nick.toLowerCase().equals("memberecho") || nick.toLowerCase().equals("memberfoxtrot"))
        {   isHangOverNick = true;
        }

        return view;
    }

    /**
     * Rebuilds the ghost area from gc21 state. All actions are first reset to dimmed, then the
     * sources are checked in order: incoming URI, which always returns, then the active ghost, the
     * ghost file and the search result. Each one that is present turns its own actions back on.
     * Last, the spinners get their remembered values back.
     */
    @Override
    public void onResume()
    {   super.onResume();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());

        boolean visible = false;

        String pw = sharedPref.getString("password", "");

        // The privileged buttons need both the listed nickname and some stored password; any
        // nonempty value passes this test.
        if(isHangOverNick && !pw.equals(""))
        {   visible = true;
        }

        if(!visible)
        {   btnActivateMulti.setVisibility(View.GONE);
            btnDeleteMulti.setVisibility(View.GONE);
            btnControlsOn.setVisibility(View.GONE);
            btnControlsOff.setVisibility(View.GONE);
        } else
        {   btnActivateMulti.setVisibility(View.VISIBLE);
            btnDeleteMulti.setVisibility(View.VISIBLE);
            // Only one of the on/off pair is visible: the one that would switch
            // gc21.ControlsActive to the other state.
            if(gc21.ControlsActive)
            {   btnControlsOn.setVisibility(View.INVISIBLE);
                btnControlsOff.setVisibility(View.VISIBLE);
            } else
            {   btnControlsOn.setVisibility(View.VISIBLE);
                btnControlsOff.setVisibility(View.INVISIBLE);
            }
        }

        // The empty state shows the placeholder right-aligned; each ghost source below switches it
        // to left-aligned text.
        tvGhost.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        etGhost.setEnabled(false);
        btnSaveGhost.setAlpha(0.35f);
        btnSaveGhost.setEnabled(false);
        btnDeleteFile.setAlpha(0.0f);
        btnDeleteFile.setEnabled(false);
        btnUpload.setAlpha(0.35f);
        btnUpload.setEnabled(false);
        btnTellTime.setAlpha(0.35f);
        btnTellTime.setEnabled(false);
        btnShareFile.setAlpha(0.35f);
        btnShareFile.setEnabled(false);
        btnActivate.setAlpha(0.35f);
        btnActivate.setEnabled(false);
        btnActivateMulti.setAlpha(0.35f);
        btnActivateMulti.setEnabled(false);

        // Intent mode: filters, downloads and navigation are frozen, the shared file is read, and
        // only saving it under an edited name is offered.
        if(gc21.mStartFromIntent && gc21.mFileUri != null)
        {   btnShowGhost.setAlpha(0.35f);
            btnShowGhost.setEnabled(false);
            btnShowFile.setAlpha(0.35f);
            btnShowFile.setEnabled(false);
            tvGhost.setGravity(Gravity.CENTER_VERTICAL);
            btnDeleteFile.setAlpha(0.0f);
            btnDeleteFile.setEnabled(false);
            btnUpload.setAlpha(0.35f);
            btnUpload.setEnabled(false);
            btnTellTime.setAlpha(0.35f);
            btnTellTime.setEnabled(false);
            btnShareFile.setAlpha(0.35f);
            btnShareFile.setEnabled(false);
            btnActivate.setAlpha(0.35f);
            btnActivate.setEnabled(false);
            btnDownload.setAlpha(0.35f);
            btnDownload.setEnabled(false);
            btnDownloadRace.setAlpha(0.35f);
            btnDownloadRace.setEnabled(false);
            btnDownload3tc.setAlpha(0.35f);
            btnDownload3tc.setEnabled(false);
            btnDownloadFsc.setAlpha(0.35f);
            btnDownloadFsc.setEnabled(false);
            btnDownloadArchive.setAlpha(0.35f);
            btnDownloadArchive.setEnabled(false);
            btnShowWeb.setAlpha(0.35f);
            btnShowWeb.setEnabled(false);
            spMode.setEnabled(false);
            spMode.setAlpha(0.35f);
            spTrack.setEnabled(false);
            spTrack.setAlpha(0.35f);
            spWeather.setEnabled(false);
            spWeather.setAlpha(0.35f);

            // Temporary ghost filled from the URI; it is never stored in gc21, only its profile
            // line is kept in intentGhostData.
            Ghost ghost = new Ghost();

            // readUriData returns true on failure, for a file that is too big or cannot be opened,
            // like readGhost.
            if(readUriData(gc21.mFileUri, ghost))
            {   tvGhost.setText(getString(R.string.text_ghost_invalid));
                etGhost.setText("");
                return;
            }

            // A read that left data empty is reported with the too-many-ghosts message.
            if(ghost.data.equals(""))
            {   gc21.showToast(getActivity(), getString(R.string.toast_ghost_toomany), Toast.LENGTH_LONG);
                tvGhost.setText(getString(R.string.text_ghost_invalid));
                etGhost.setText("");
                return;
            }

            // The URI is cleared only after data was read, so each early return above leaves it
            // set, and the next onResume tries the same file again.
            gc21.mFileUri = null;

            // Any failed validation stops here with the screen already frozen, so save stays
            // disabled.
            GhostValidate.Error error = GhostValidate.validate(ghost);

            // UPDATED is accepted like OK. For any other code, the word "error" in the toast text
            // is replaced by the enum name.
            if(error != GhostValidate.Error.OK && error != GhostValidate.Error.UPDATED)
            {   gc21.showToast(getActivity(), getString(R.string.toast_ghost_invalid).replace("error", error.toString()), Toast.LENGTH_LONG);
                tvGhost.setText(getString(R.string.text_ghost_invalid));
                etGhost.setText("");
                return;
            }

            // Kept for the save click, which runs later and must not depend on gc21 state at that
            // point.
            intentGhostData = Ghost.toProfileLine(ghost);

            // For a ghost with settings 3, 1 and 2, the second line ends with the name followed by
            // (3-1-2).
            String result = gc21.convertTrack(ghost.track)+"  "+gc21.convertWeather(ghost.weather)+"  "+gc21.convertTime(ghost.time, false)+"\n"+ghost.name+"\u00a0("+String.valueOf(ghost.settings.get(0))+"-"+String.valueOf(ghost.settings.get(1))+"-"+String.valueOf(ghost.settings.get(2))+")";
            tvGhost.setText(result);
            // For mode text M, track T and weather W this gives M_T_W_, and the file becomes
            // M_T_W_ plus whatever is left in etGhost.
            mPrefix = gc21.convertMode(ghost.mode)+"_"+ghost.track+"_"+ghost.weather+"_";
            // The editable part starts as name_time, using the filename-friendly time form (true
            // flag).
            result = ghost.name + "_" + gc21.convertTime(ghost.time, true);
            etGhost.setText(result);
            etGhost.setEnabled(true);
            btnSaveGhost.setAlpha(1.0f);
            btnSaveGhost.setEnabled(true);
            // The incoming ghost has no local file yet, so delete is hidden.
            btnDeleteFile.setVisibility(View.INVISIBLE);
            return;
        }

        // Active ghost: it can be saved, uploaded, told and activated, but not deleted or shared,
        // since no file is shown for it.
        if(gc21.currentActiveGhost != null)
        {   GhostValidate.Error error = GhostValidate.validate(gc21.currentActiveGhost);

            // On an invalid active ghost the method returns before the file and search parts and
            // before the spinners are restored.
            if(error != GhostValidate.Error.OK && error != GhostValidate.Error.UPDATED)
            {   gc21.showToast(getActivity(), getString(R.string.toast_ghost_invalid).replace("error", error.toString()), Toast.LENGTH_LONG);
                return;
            }

            tvGhost.setGravity(Gravity.CENTER_VERTICAL);

            String result = gc21.convertTrack(gc21.currentActiveGhost.track)+"  "+gc21.convertWeather(gc21.currentActiveGhost.weather)+"  "+gc21.convertTime(gc21.currentActiveGhost.time, false)+"\n"+gc21.currentActiveGhost.name+"\u00a0("+String.valueOf(gc21.currentActiveGhost.settings.get(0))+"-"+String.valueOf(gc21.currentActiveGhost.settings.get(1))+"-"+String.valueOf(gc21.currentActiveGhost.settings.get(2))+")";
            tvGhost.setText(result);
            mPrefix = gc21.convertMode(gc21.currentActiveGhost.mode)+"_"+gc21.currentActiveGhost.track+"_"+gc21.currentActiveGhost.weather+"_";
            result = gc21.currentActiveGhost.name+"_"+gc21.convertTime(gc21.currentActiveGhost.time, true);
            etGhost.setText(result);
            etGhost.setEnabled(true);
            btnSaveGhost.setAlpha(1.0f);
            btnSaveGhost.setEnabled(true);
            btnDeleteFile.setAlpha(0.0f);
            btnDeleteFile.setEnabled(false);
            btnDeleteFile.setVisibility(View.INVISIBLE);
            btnTellTime.setAlpha(1.0f);
            btnTellTime.setEnabled(true);
            btnUpload.setAlpha(1.0f);
            btnUpload.setEnabled(true);
            // Activate comes back only while isActivated is false, so a ghost activated before a
            // pause stays dimmed after resume.
            if(!isActivated)
            {   btnActivate.setAlpha(1.0f);
                btnActivate.setEnabled(true);
            }
            btnActivateMulti.setAlpha(1.0f);
            btnActivateMulti.setEnabled(true);
        }

        // Ghost file picked from the file list: its name goes into etGhost so delete and share can
        // find it.
        if(gc21.currentGhostFile != null)
        {   etGhost.setText(gc21.currentGhostFile.fileName);
            tvGhost.setGravity(Gravity.CENTER_VERTICAL);

            // A file already marked as validated skips reading and checking and goes straight to
            // the display.
            if(!gc21.currentGhostFile.isValidated)
            {   if(readGhost(gc21.currentGhostFile))
                {   gc21.showToast(getActivity(), getString(R.string.toast_ghost_read_failed), Toast.LENGTH_LONG);
                    tvGhost.setText(getString(R.string.text_ghost_invalid));
                    btnSaveGhost.setAlpha(0.0f);
                    btnSaveGhost.setEnabled(false);
                    btnDeleteFile.setAlpha(1.0f);
                    btnDeleteFile.setEnabled(true);
                    return;
                }

                // readGhost returns false even when it found no usable ghost line; that case is
                // caught here by the empty data check.
                if(gc21.currentGhostFile.data.equals(""))
                {   gc21.showToast(getActivity(), getString(R.string.toast_ghost_toomany), Toast.LENGTH_LONG);
                    tvGhost.setText(getString(R.string.text_ghost_invalid));
                    btnSaveGhost.setAlpha(0.0f);
                    btnSaveGhost.setEnabled(false);
                    btnDeleteFile.setAlpha(1.0f);
                    btnDeleteFile.setEnabled(true);
                    return;
                }

                // The ghost read from the file is validated before any of its fields are used in
                // the summary below.
                GhostValidate.Error error = GhostValidate.validate(gc21.currentGhostFile);

                if(error != GhostValidate.Error.OK && error != GhostValidate.Error.UPDATED)
                {   gc21.showToast(getActivity(), getString(R.string.toast_ghost_invalid).replace("error", error.toString()), Toast.LENGTH_LONG);
                    tvGhost.setText(getString(R.string.text_ghost_invalid));
                    btnSaveGhost.setAlpha(0.0f);
                    btnSaveGhost.setEnabled(false);
                    btnDeleteFile.setAlpha(1.0f);
                    btnDeleteFile.setEnabled(true);
                    return;
                }
            }

            // The file ghost gets the same two-line summary as the other sources.
            String result = gc21.convertTrack(gc21.currentGhostFile.track)+"  "+gc21.convertWeather(gc21.currentGhostFile.weather)+"  "+gc21.convertTime(gc21.currentGhostFile.time, false)+"\n"+gc21.currentGhostFile.name+"\u00a0("+String.valueOf(gc21.currentGhostFile.settings.get(0))+"-"+String.valueOf(gc21.currentGhostFile.settings.get(1))+"-"+String.valueOf(gc21.currentGhostFile.settings.get(2))+")";
            tvGhost.setText(result);
            // The ghost already exists as a file, so save is hidden and removed from view; delete
            // and share are turned on.
            btnSaveGhost.setAlpha(0.0f);
            btnSaveGhost.setEnabled(false);
            btnSaveGhost.setVisibility(View.INVISIBLE);
            btnDeleteFile.setAlpha(1.0f);
            btnDeleteFile.setEnabled(true);
            // Tell, activate and upload depend on their latches; share and activate for multiple
            // profiles come back every time.
            if(!isTelled)
            {   btnTellTime.setAlpha(1.0f);
                btnTellTime.setEnabled(true);
            }
            btnShareFile.setAlpha(1.0f);
            btnShareFile.setEnabled(true);
            if(!isActivated)
            {   btnActivate.setAlpha(1.0f);
                btnActivate.setEnabled(true);
            }
            if(!isUploaded)
            {   btnUpload.setAlpha(1.0f);
                btnUpload.setEnabled(true);
            }
            btnActivateMulti.setAlpha(1.0f);
            btnActivateMulti.setEnabled(true);
        }

        // Search result: only the two activate buttons are offered; the name field stays empty, so
        // the save watcher keeps save disabled.
        if(gc21.currentSearchGhost != null)
        {   GhostValidate.Error error = GhostValidate.validate(gc21.currentSearchGhost);

            if(error != GhostValidate.Error.OK && error != GhostValidate.Error.UPDATED)
            {   gc21.showToast(getActivity(), getString(R.string.toast_ghost_invalid).replace("error", error.toString()), Toast.LENGTH_LONG);
                return;
            }

            etGhost.setText("");
            tvGhost.setGravity(Gravity.CENTER_VERTICAL);

            String timeString = "";
            // timeRace counts minutes, but format takes milliseconds, so it is multiplied by
            // 60000; the L suffix makes the product long, so a count of 50000 minutes gives
            // 3000000000 ms without overflowing an int.
            if(gc21.currentSearchGhost.timeRace > 10)   // no default, show time when available
            {   SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY);
                formatter.setTimeZone(TimeZone.getTimeZone("Europe/Zurich"));
                timeString = formatter.format(gc21.currentSearchGhost.timeRace * 60000L);
            }
            // The search summary gets a third line with the race time, which stays empty when
            // timeRace is 10 or less.
            String result = gc21.convertTrack(gc21.currentSearchGhost.track)+"  "+gc21.convertWeather(gc21.currentSearchGhost.weather)+"  "+gc21.convertTime(gc21.currentSearchGhost.time, false)+"\n"+gc21.currentSearchGhost.name+"\u00a0("+String.valueOf(gc21.currentSearchGhost.settings.get(0))+"-"+String.valueOf(gc21.currentSearchGhost.settings.get(1))+"-"+String.valueOf(gc21.currentSearchGhost.settings.get(2))+")  \n"+timeString;
            tvGhost.setText(result);
            btnActivate.setAlpha(1.0f);
            btnActivate.setEnabled(true);
            btnActivateMulti.setAlpha(1.0f);
            btnActivateMulti.setEnabled(true);
        }

        // Remembered values of "" or "-" mean none and leave the spinner alone; the mode is also
        // left alone while position 5 is selected.
        if((!gc21.lastMode.equals("")) && (!gc21.lastMode.equals("-")) && spMode.getSelectedItemPosition() != 5)
        {   spMode.setSelection(gc21.modesProfile.indexOf(gc21.lastMode));
        }
        // Each remembered code is turned back into a position by indexOf on the matching list.
        if((!gc21.lastTrack.equals("")) && (!gc21.lastTrack.equals("-")))
        {   spTrack.setSelection(gc21.tracksShort.indexOf(gc21.lastTrack));
        }
        if((!gc21.lastWeather.equals("")) && (!gc21.lastWeather.equals("-")))
        {   spWeather.setSelection(gc21.weatherShort.indexOf(gc21.lastWeather));
        }
        // Reset after restoring, so after each resume the track listener again skips up to two
        // callbacks while no track is remembered.
        lastSpTrack = 0;
    }

    /**
     * Drops the host reference, so no listener call reaches a detached activity.
     */
    @Override
    public void onDetach()
    {   super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {   inflater.inflate(R.menu.main_itemlist, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The group item is both shown and enabled only while gc21.mGroupMessage is set; otherwise it
     * is hidden and disabled.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {   if(gc21.mGroupMessage)
        {   menu.findItem(R.id.action_group).setVisible(true);
            menu.findItem(R.id.action_group).setEnabled(true);
        } else
        {   menu.findItem(R.id.action_group).setVisible(false);
            menu.findItem(R.id.action_group).setEnabled(false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Show and download buttons clear all current-ghost state and latches, then hand over to the
     * host through the listener. Action buttons work on whichever ghost reference is still set, in
     * the order given in each case.
     */
    @Override
    public void onClick(View v)
    {   switch(v.getId())
        {   case R.id.ButtonShowFiles:
                initGhostPart();
                initFilePart();
                if(mListener != null)
                {   mListener.onMainFragmentInteraction(2);
                }
                break;
            case R.id.ButtonShowGhosts:
                initGhostPart();
                initFilePart();
                if(mListener != null)
                {   mListener.onMainFragmentInteraction(1);
                }
                break;
            case R.id.ButtonSaveGhost:
                // Intent mode ends before the write. The activity is finished 1500 ms later from a
                // java.util.Timer thread, so the save toast can still appear.
                if(gc21.mStartFromIntent)
                {   gc21.mStartFromIntent = false;
                    gc21.mFileUri = null;
                    // Uses the prefix and the profile line captured in onResume, not
                    // gc21.currentActiveGhost.
                    saveGhost(mPrefix+etGhost.getText().toString(), intentGhostData);
                    final android.app.Activity activity = getActivity();
                    new java.util.Timer().schedule(
                    new java.util.TimerTask()
                    {   @Override
                        public void run()
                        {   activity.finish();
                        }
                    }, 1500);
                    btnSaveGhost.setAlpha(0.35f);
                    btnSaveGhost.setEnabled(false);
                    break;
                }
                // Outside intent mode, the profile line of gc21.currentActiveGhost is saved, then
                // the ghost part is reset.
                saveGhost(mPrefix+etGhost.getText().toString(), Ghost.toProfileLine(gc21.currentActiveGhost));
                initGhostPart();
                break;
            case R.id.ButtonDeleteFile:
                // The confirmation dialog is not modal for this code: initFilePart clears the
                // selection right away, while the delete itself waits for the user's answer.
                deleteSaveFile(etGhost.getText().toString());
                initFilePart();
                break;
            case R.id.ButtonDownload:
                initGhostPart();
                initFilePart();
                // All download buttons fill gc21.mSearchValues in the same way and differ only in
                // archive/type: 0/1 download, 0/2 race, 0/4 and 0/5 for the two others, and 1/0
                // archive. Mode, track and weather are the numeric codes at the spinner positions.
                gc21.mSearchValues.archive = "0";
                gc21.mSearchValues.type = "1";
                gc21.mSearchValues.mode = gc21.modesNum.get(spMode.getSelectedItemPosition());
                gc21.mSearchValues.track = gc21.tracksNum.get(spTrack.getSelectedItemPosition());
                gc21.mSearchValues.weather = gc21.weatherNum.get(spWeather.getSelectedItemPosition());
                gc21.mSearchValues.nick = "";
                mListener.onMainFragmentInteraction(3);
                break;
            case R.id.ButtonDownloadRace:
                initGhostPart();
                initFilePart();
                gc21.mSearchValues.archive = "0";
                gc21.mSearchValues.type = "2";
                gc21.mSearchValues.mode = gc21.modesNum.get(spMode.getSelectedItemPosition());
                gc21.mSearchValues.track = gc21.tracksNum.get(spTrack.getSelectedItemPosition());
                gc21.mSearchValues.weather = gc21.weatherNum.get(spWeather.getSelectedItemPosition());
                gc21.mSearchValues.nick = "";
                mListener.onMainFragmentInteraction(3);
                break;
            case R.id.ButtonDownload3tc:
                initGhostPart();
                initFilePart();
                gc21.mSearchValues.archive = "0";
                gc21.mSearchValues.type = "4";
                gc21.mSearchValues.mode = gc21.modesNum.get(spMode.getSelectedItemPosition());
                gc21.mSearchValues.track = gc21.tracksNum.get(spTrack.getSelectedItemPosition());
                gc21.mSearchValues.weather = gc21.weatherNum.get(spWeather.getSelectedItemPosition());
                gc21.mSearchValues.nick = "";
                mListener.onMainFragmentInteraction(3);
                break;
            case R.id.ButtonDownloadFsc:
                initGhostPart();
                initFilePart();
                gc21.mSearchValues.archive = "0";
                gc21.mSearchValues.type = "5";
                gc21.mSearchValues.mode = gc21.modesNum.get(spMode.getSelectedItemPosition());
                gc21.mSearchValues.track = gc21.tracksNum.get(spTrack.getSelectedItemPosition());
                gc21.mSearchValues.weather = gc21.weatherNum.get(spWeather.getSelectedItemPosition());
                gc21.mSearchValues.nick = "";
                mListener.onMainFragmentInteraction(3);
                break;
            case R.id.ButtonDownloadArchive:
                initGhostPart();
                initFilePart();
                gc21.mSearchValues.archive = "1";
                gc21.mSearchValues.type = "0";
                gc21.mSearchValues.mode = gc21.modesNum.get(spMode.getSelectedItemPosition());
                gc21.mSearchValues.track = gc21.tracksNum.get(spTrack.getSelectedItemPosition());
                gc21.mSearchValues.weather = gc21.weatherNum.get(spWeather.getSelectedItemPosition());
                gc21.mSearchValues.nick = "";
                mListener.onMainFragmentInteraction(3);
                break;
            case R.id.ButtonShowWeb:
                // The web language defaults to "def", which means the device language; showtime
                // defaults to true.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                String lang = prefs.getString("weblanguage", "def");
                boolean showTime = prefs.getBoolean("showtime", true);
                String browserUrl = "https://ghost-league.example"+"/oc21m/web/index.php?nav=home";
                // zz=1 is added only when the showtime preference is off.
                if(!showTime)
                    browserUrl = browserUrl+"&zz=1";
                if(lang.equals("def"))
                {   browserUrl = browserUrl+"&lang="+Locale.getDefault().getLanguage();
                } else
                {   browserUrl = browserUrl+"&lang="+lang;
                }
                Uri uri = Uri.parse(browserUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // The page opens only if some activity can handle ACTION_VIEW; otherwise the click
                // does nothing.
                if(intent.resolveActivity(getContext().getPackageManager()) != null)
                {   startActivity(intent);
                }
                break;
            case R.id.ButtonUpload:
                // Captured for the upload task and its retry callbacks.
                mContext = getContext();
                // A ghost file is uploaded before the active ghost; the button is dimmed right
                // away, whatever the upload result.
                if(gc21.currentGhostFile != null)
                {   uploadGhost();
                } else {
                    uploadGhostActive();
                }
                btnUpload.setAlpha(0.35f);
                btnUpload.setEnabled(false);
                break;
            case R.id.ButtonTellTime:
                // Tell uses the ghost file if there is one, else the active ghost.
                if(gc21.currentGhostFile != null)
                {   tellTime(gc21.currentGhostFile);
                } else
                {   tellTime(gc21.currentActiveGhost);
                }
                btnTellTime.setAlpha(0.35f);
                btnTellTime.setEnabled(false);
                break;
            case R.id.ButtonShareFile:
                // Shares the file named in etGhost, so this only works when that text is an
                // existing file name in the app folder.
                sendGhost(etGhost.getText().toString());
                break;
            // Needs the current nickname in gc21.nicks. The target is chosen in order: search
            // result, then ghost file, then active ghost; the first one that is not null is
            // written into that nickname's profile.
            case R.id.ButtonActivate:
                // Check for nick
                if(!gc21.nicks.contains(gc21.mNickName))
                {   gc21.showToast(getActivity(), getString(R.string.toast_nick_missing), Toast.LENGTH_LONG);
                    return;
                }
                // Activate Ghost
                if(gc21.currentSearchGhost != null)
                {   // Ghost Tab
                    activateGhost(gc21.mNickName, gc21.currentSearchGhost);
                    initFilePart();
                    btnActivate.setAlpha(0.35f);
                    btnActivate.setEnabled(false);
                    isActivated = true;
                } else
                if(gc21.currentGhostFile != null)
                {   // File Tab
                    activateGhost(gc21.mNickName, gc21.currentGhostFile);
                    btnActivate.setAlpha(0.35f);
                    btnActivate.setEnabled(false);
                    isActivated = true;
                } else
                if(gc21.currentActiveGhost != null)
                {   // Active Ghost
                    activateGhost(gc21.mNickName, gc21.currentActiveGhost);
                    btnActivate.setAlpha(0.35f);
                    btnActivate.setEnabled(false);
                    isActivated = true;
                } else
                {   gc21.showToast(getActivity(), getString(R.string.toast_activate_failed).replace("reason", "NULL-Object"), Toast.LENGTH_LONG);
                }
                break;
            case R.id.ButtonActivateMulti:
                // For multiple profiles, the profile header is first given the multi flag, and the
                // fixed profile is added if it is missing. Each step rewrites the whole file on
                // its own, then the ghost is added in a final pass.
                if(!gc21.multiActive)
                {   activateMultiSupport();
                }
                // Presence of the fixed profile is judged only from gc21.nicks, not from the file
                // itself.
                if(!gc21.nicks.contains("CHIEFANALYSTPROFIL"))
                {   initChiefAnalystProfile();
                }
                // Activate Ghost
                if(gc21.currentSearchGhost != null)
                {   // Ghost Tab
                    // Same order as single activate, except that the last branch runs without a
                    // null check on the active ghost.
                    activateMulti(gc21.currentSearchGhost);
                    initFilePart();
                    btnActivateMulti.setAlpha(0.35f);
                    btnActivateMulti.setEnabled(false);
                } else
                if(gc21.currentGhostFile != null)
                {   // File Tab
                    activateMulti(gc21.currentGhostFile);
                    btnActivateMulti.setAlpha(0.35f);
                    btnActivateMulti.setEnabled(false);
                } else
                {   // Active Ghost
                    activateMulti(gc21.currentActiveGhost);
                    btnActivateMulti.setAlpha(0.35f);
                    btnActivateMulti.setEnabled(false);
                }
                break;
            case R.id.ButtonDeleteMulti:
                deleteMulti();
                break;
            // gc21.ControlsActive and the button pair are switched after the rewrite returns,
            // whether it succeeded or not.
            case R.id.ButtonControlsOn:
                activateControls();
                gc21.ControlsActive = true;
                btnControlsOn.setVisibility(View.INVISIBLE);
                btnControlsOff.setVisibility(View.VISIBLE);
                break;
            case R.id.ButtonControlsOff:
                deactivateControls();
                gc21.ControlsActive = false;
                btnControlsOn.setVisibility(View.VISIBLE);
                btnControlsOff.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Clears the shown ghost, all three current-ghost references, the intent data and the prefix.
     * Download is turned back on and the mode-based download visibility is applied again. Share,
     * activate and the latches are left alone; initFilePart handles those.
     */
    private void initGhostPart()
    {   tvGhost.setText("");
        tvGhost.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        etGhost.setText("");
        btnSaveGhost.setAlpha(0.35f);
        btnSaveGhost.setEnabled(false);
        btnDeleteFile.setAlpha(0.0f);
        btnDeleteFile.setEnabled(false);
        btnUpload.setAlpha(0.35f);
        btnUpload.setEnabled(false);
        btnTellTime.setAlpha(0.35f);
        btnTellTime.setEnabled(false);
        btnDownload.setAlpha(1.0f);
        btnDownload.setEnabled(true);
        // Same three cases as the mode spinner listener; the two must be kept in step.
        if(gc21.modesNum.get(spMode.getSelectedItemPosition()).equals("1"))
        {   btnDownload.setVisibility(View.VISIBLE);
            btnDownloadRace.setVisibility(View.VISIBLE);
            btnDownload3tc.setVisibility(View.VISIBLE);
            btnDownloadFsc.setVisibility(View.VISIBLE);
            btnDownloadArchive.setVisibility(View.VISIBLE);
        } else
        if(gc21.modesNum.get(spMode.getSelectedItemPosition()).equals("6"))
        {   btnDownload.setVisibility(View.INVISIBLE);
            btnDownloadRace.setVisibility(View.VISIBLE);
            btnDownload3tc.setVisibility(View.INVISIBLE);
            btnDownloadFsc.setVisibility(View.INVISIBLE);
            btnDownloadArchive.setVisibility(View.INVISIBLE);
        } else
        {   btnDownload.setVisibility(View.VISIBLE);
            btnDownloadRace.setVisibility(View.INVISIBLE);
            btnDownload3tc.setVisibility(View.INVISIBLE);
            btnDownloadFsc.setVisibility(View.INVISIBLE);
            btnDownloadArchive.setVisibility(View.VISIBLE);
        }
        etGhost.setEnabled(false);
        gc21.currentActiveGhost = null;
        gc21.currentGhostFile = null;
        gc21.currentSearchGhost = null;
        intentGhostData = "";
        mPrefix = "";
    }

    /**
     * Clears the same three references, but shows delete dimmed instead of hidden, hides save,
     * dims share and both activate buttons, and resets the three latches. Download buttons are
     * left alone.
     */
    private void initFilePart()
    {   etGhost.setText("");
        tvGhost.setText("");
        tvGhost.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        btnSaveGhost.setAlpha(0.0f);
        btnSaveGhost.setEnabled(false);
        btnDeleteFile.setAlpha(0.35f);
        btnDeleteFile.setEnabled(false);
        btnUpload.setAlpha(0.35f);
        btnUpload.setEnabled(false);
        btnTellTime.setAlpha(0.35f);
        btnTellTime.setEnabled(false);
        btnShareFile.setAlpha(0.35f);
        btnShareFile.setEnabled(false);
        btnActivate.setAlpha(0.35f);
        btnActivate.setEnabled(false);
        btnActivateMulti.setAlpha(0.35f);
        btnActivateMulti.setEnabled(false);
        gc21.currentActiveGhost = null;
        gc21.currentGhostFile = null;
        gc21.currentSearchGhost = null;
        isTelled = false;
        isActivated = false;
        isUploaded = false;
    }

    private void saveGhost(String file, String data)
    {   boolean failed = false;
        FileOutputStream os = null;
        File folder = new File(Environment.getExternalStorageDirectory(), "Android/data/com.valrivio.gc21");
        File ghostFile = new File(folder, file+".txt");
        // isInFolder compares canonical paths, so a name that leads out of the folder, such as one
        // starting with ../, is refused before anything is written.
        if(!isInFolder(folder, ghostFile))
        {   gc21.showToast(getActivity(), getString(R.string.toast_write_file_failed), Toast.LENGTH_LONG);
            return;
        }
        boolean replace = false;

        // Checked before writing, because once the stream is opened the file always exists.
        if(ghostFile.exists())
        {   replace = true;
        }

        try
        {   os = new FileOutputStream(ghostFile, false);
            // getBytes uses the platform default charset.
            os.write(data.getBytes());
            // The close in finally also covers the exception path; closing a FileOutputStream that
            // is already closed has no effect.
            os.close();
        } catch (IOException e)
        {   failed = true;
        } finally
        {   if(os != null)
            {   try
                {   os.close();
                } catch (IOException e)
                {   failed = true;
                }
            }
        }

        if(failed)
        {   gc21.showToast(getActivity(), getString(R.string.toast_write_file_failed), Toast.LENGTH_LONG);
        } else
        if(replace)
        {   gc21.showToast(getActivity(), getString(R.string.toast_file_replaced), Toast.LENGTH_LONG);
        } else
        {   gc21.showToast(getActivity(), getString(R.string.toast_file_saved), Toast.LENGTH_LONG);
        }
    }

    /**
     * Shares a file from the app folder through a FileProvider content URI. The receiver gets a
     * read grant on that one URI, and the user picks the target app from a chooser.
     */
    private void sendGhost(String file)
    {   String path = Environment.getExternalStorageDirectory().toString()+"/Android/data/com.valrivio.gc21/"+file;
        File f = new File(path);
        // The authority string must match the FileProvider declared for the app, or getUriForFile
        // throws.
        Uri fileUri = FileProvider.getUriForFile(getActivity(), "com.valrivio.gc21.fileprovider", f);
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        startActivity(Intent.createChooser(sendIntent, getString(R.string.text_send_ghost)));
    }

    /**
     * Builds a text message and sends it straight to one fixed package, without a chooser or a
     * resolve check.
     */
    private void tellTime(Ghost ghost)
    {   String message = '\uD83D'+"\uDC7B"+'\uD83D'+"\uDC7B"+'\uD83D'+"\uDC7B"+'\uD83D'+"\uDC7B";
        message = message+'\uD83D'+"\uDC7B"+'\uD83D'+"\uDC7B"+'\uD83D'+"\uDC7B"+'\uD83D'+"\uDC7B\n";
        message = message+gc21.convertMode(ghost.mode)+" - "+gc21.convertTrack(ghost.track)+" - "+gc21.convertWeather(ghost.weather)+"\n";
        // For settings 3, 1 and 2 and time text T, the last line reads *T* (3-1-2); the asterisks
        // are added as char values around the time.
        message = message+'*'+gc21.convertTime(ghost.time, false)+'*'+" ("+String.valueOf(ghost.settings.get(0))+"-"+String.valueOf(ghost.settings.get(1))+"-"+String.valueOf(ghost.settings.get(2))+")";
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        sendIntent.setType("text/plain");
        // Setting the package sends the intent to that app alone; onCreateView removes the button
        // when the app is missing.
        sendIntent.setPackage("com.whatsapp");
        startActivity(sendIntent);
    }

    /**
     * Asks for confirmation before deleting a file in the app folder; nothing happens when the
     * file does not exist or its path leads out of the folder.
     */
    private void deleteSaveFile(String file)
    {   File folder = new File(Environment.getExternalStorageDirectory(), "Android/data/com.valrivio.gc21");
        delFile = new File(folder, file);
        if(!isInFolder(folder, delFile))
        {   delFile = null;
            return;
        }
        if(delFile.exists())
        {   AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(getString(R.string.alert_delete_file));
            // The dialog cannot be dismissed with back or an outside tap, so one of the two
            // buttons always runs and clears delFile.
            alert.setCancelable(false);
            alert.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener()
            {   public void onClick(DialogInterface dialog, int id)
                {   if(delFile.delete())
                    gc21.showToast(getActivity(), getString(R.string.toast_file_deleted), Toast.LENGTH_LONG);
                    // The if above governs only the toast; delFile is cleared whether the delete
                    // worked or not.
                    delFile = null;
                }
            });
            alert.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener()
            {   public void onClick(DialogInterface dialog, int id)
                {   dialog.cancel();
                    delFile = null;
                }
            });
            AlertDialog dialog = alert.create();
            dialog.show();
        }
    }

    /**
     * Puts one ghost line into the TrainingGhosts block of the profile whose Nickname equals nick,
     * in the external profile file. A line there with the same mode, track and weather is
     * replaced. Along the way, the header's changeTime attribute is set to the current time in
     * milliseconds.
     */
    private void activateGhost(String nick, Ghost ghost)
    {   int foundHeader = 0;
        int firstGhost = 0;
        int replace = 0;
        File profile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Android/data/com.valrivio.oc19.mobile/files/OfflineProfiles.xml");
        File profileBak = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Android/data/com.valrivio.oc19.mobile/files/OfflineProfiles.xml.old");
        boolean failed = false;

        // The return value is not checked. If the rename fails, opening the backup throws
        // FileNotFoundException, an IOException, and the failure branch below runs.
        profile.renameTo(profileBak);

        BufferedReader br = null;
        BufferedWriter bw = null;

        // Built once, before the loop, since the same line may be written at several points below.
        String ghostLine = Ghost.toProfileLine(ghost);

        String s;
        // Name of the profile the current line belongs to; it is set at each Nickname line and
        // stays until the next one.
        String nickprev = "";
        boolean ghostblock = false;
        boolean skip = false;

        try
        {   br = new BufferedReader(new FileReader(profileBak));
            bw = new BufferedWriter(new FileWriter(profile));

            // Every input line is written back with \r\n endings, except a ghost line that is
            // replaced.
            while((s = br.readLine()) != null)
            {   // changeTime
                // Only the first line containing "<OfflineProfiles " is changed; foundHeader stops
                // any later match.
                if(foundHeader == 0)
                {   if(s.indexOf("<OfflineProfiles ") > -1)
                    {   int nPos = s.indexOf(" changeTime=\"");
                        // 13 is the length of ' changeTime="', so nPos moves to the first
                        // character of the value. For changeTime="123">, the 123 is replaced by
                        // the current millisecond count, and the closing quote and > are kept.
                        if(nPos > -1)
                        {   Log.d("MainFragment", "changeTime found: "+nPos);
                            nPos += 13;
                            int ePos = s.indexOf("\"", nPos+1);
                            if(ePos > -1)
                            {   Log.d("MainFragment", "ePos found: "+ePos);
                                s = s.substring(0, nPos)+String.valueOf(System.currentTimeMillis())+s.substring(ePos, s.length());
                            } else
                            {   Log.d("MainFragment", "ePos not found");
                                s = s.substring(0, nPos)+String.valueOf(System.currentTimeMillis())+"\"";
                            }
                        } else
                        {   Log.d("MainFragment", "changeTime not found");
                            // With no changeTime attribute, the last character of the line is cut
                            // off and the attribute is added, followed by a new >. This assumes
                            // the header tag ends the line.
                            s = s.substring(0, s.length()-1)+" changeTime=\""+String.valueOf(System.currentTimeMillis())+"\">";
                        }
                        Log.d("MainFragment", "line: "+s);
                        foundHeader = 1;
                    }
                }

                // read nick
                int valPos = s.indexOf("<Nickname>");
                // Text between the Nickname tags becomes nickprev; lines without a closing tag
                // leave the previous name in place.
                if(valPos > -1)
                {   int valEndPos = s.indexOf("</Nickname>", "<Nickname>".length());
                    if(valEndPos > -1)
                    {   nickprev = s.substring(valPos+"<Nickname>".length(), valEndPos);
                    }
                }

                // corresponding nickname found
                if(nickprev.equals(nick))
                {   skip = false;
                    // Only lines of the matching profile reach here. An empty <TrainingGhosts />
                    // becomes an open tag, the new ghost line and a closing tag; the closing tag
                    // is put into s so the write below outputs it.
                    if(s.indexOf("<TrainingGhosts />") > -1)
                    {   bw.write("    <TrainingGhosts>\r\n");
                        bw.write(ghostLine+"\r\n");
                        s = "    </TrainingGhosts>";
                        firstGhost = 1;
                    } else
                    {   if(s.indexOf("<TrainingGhosts>") > -1)
                        {   ghostblock = true;
                        }
                        // Reaching the closing tag inside a block where no ghost was inserted yet
                        // puts the new line just before the closing tag.
                        if(s.indexOf("</TrainingGhosts>") > -1 && ghostblock)
                        {   ghostblock = false;
                            if(firstGhost == 0)
                            {   bw.write(ghostLine+"\r\n");    // insert 1st
                                firstGhost = 1;
                            }
                        }
                        int posMode;
                        // At the first existing ghost line, the new line is written before it;
                        // then the existing line is checked against the new ghost.
                        int posGhost = s.indexOf("<GhostDataPair Data=");     // find Ghost
                        if(posGhost > -1)
                        {   if(firstGhost == 0)     // insert 1st
                            {   bw.write(ghostLine+"\r\n");
                                firstGhost = 1;
                            }
                            int gpos = s.indexOf("GameMode=");
                            // The mode must appear as a quoted value somewhere after GameMode= on
                            // the same line.
                            if(gpos > -1)
                            {   posMode = s.indexOf("\""+ghost.mode+"\"", gpos);     // check gamemode
                                if(posMode > -1)
                                {   int posTrack = s.indexOf("Track=", posMode);
                                    int posWeath = s.indexOf("Weather=", posMode);

                                    // The track runs from after Track=" up to two characters
                                    // before Weather=, which leaves out the closing quote and the
                                    // space; for Track="T1" Weather="Sun", this gives T1.
                                    String track = s.substring(posTrack+"Track=".length()+1, posWeath-2);

                                    // Weather is compared on its first three characters only: a
                                    // ghost weather of Rain matches any line whose Weather value
                                    // starts with Rai.
                                    if(ghost.track.equals(track))   // check track
                                    {   String weather = ghost.weather.substring(0, 3);

                                        // Takes the three characters that follow Weather=" on the
                                        // existing line.
                                        String check = s.substring(posWeath+"Weather=".length()+1, posWeath+"Weather=".length()+3+1);

                                        if(weather.equals(check))   // check weather
                                        {   skip = true;                        // old ghost line is dropped
                                            replace = 1;                        // replace
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // A line of the matching profile is written unless it was marked as a replaced
                    // ghost; skip is reset for the next line.
                    if(!skip)
                    {   bw.write(s + "\r\n");
                    }
                    skip = false;
                } else
                {   bw.write(s+"\r\n");
                }
            }
            // Closed here on success and again in finally; bw is closed in finally only when br
            // was opened.
            br.close();
            bw.flush();
            bw.close();
        } catch (IOException e)
        {   failed = true;
        } finally
        {   if(br != null)
            {   try
                {   br.close();
                    if(bw != null)
                    {   bw.close();
                    }
                } catch (IOException e)
                {   failed = true;
                }
            }
        }

        // On failure the backup is renamed back over the profile. On success, replace wins over
        // insert; if neither happened, the nickname was not found or its profile had no ghost
        // block, and that is reported.
        if(failed)
        {   gc21.showToast(getActivity(), getString(R.string.toast_activate_failed).replace("reason", "IO-Error"), Toast.LENGTH_LONG);
            profileBak.renameTo(profile);
        } else
        {   String result = getString(R.string.toast_activate_failed).replace("reason", getString(R.string.toast_nick_notfound).replace("thisname", nick));  // C21N "thisname" nicht gefunden
            if(replace == 1)
            {   result = getString(R.string.toast_activate_replace);
            } else
            if(firstGhost == 1)
            {   result = getString(R.string.toast_activate_insert);
            }
            gc21.showToast(getActivity(), result, Toast.LENGTH_LONG);
            // The backup is deleted only after a rewrite without errors.
            profileBak.delete();
        }
    }

    /**
     * Adds the ghost to the profile with the fixed nickname CHIEFANALYSTPROFIL. No existing line
     * is replaced, and the new line goes just before the closing tag, so several ghosts for the
     * same track build up there. Only one line is added per call.
     */
    private void activateMulti(Ghost ghost)
    {   int firstGhost = 0;
        File profile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Android/data/com.valrivio.oc19.mobile/files/OfflineProfiles.xml");
        File profileBak = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Android/data/com.valrivio.oc19.mobile/files/OfflineProfiles.xml.old");
        boolean failed = false;
        profile.renameTo(profileBak);
        BufferedReader br = null;
        BufferedWriter bw = null;
        String ghostLine = Ghost.toProfileLine(ghost);
        String s;
        String nickprev = "";
        boolean ghostblock = false;

        try
        {   br = new BufferedReader(new FileReader(profileBak));
            bw = new BufferedWriter(new FileWriter(profile));

            while((s = br.readLine()) != null)
            {   // read nick
                int valPos = s.indexOf("<Nickname>");
                if(valPos > -1)
                {   int valEndPos = s.indexOf("</Nickname>", "<Nickname>".length());
                    if(valEndPos > -1)
                    {   nickprev = s.substring(valPos+"<Nickname>".length(), valEndPos);
                    }
                }

                // corresponding nickname found, ghost not yet inserted
                if(firstGhost == 0 && nickprev.equals("CHIEFANALYSTPROFIL"))// Fixed nick
                {   if(s.indexOf("<TrainingGhosts />") > -1)
                    {   bw.write("<TrainingGhosts>\r\n");
                        bw.write(ghostLine+"\r\n");
                        s = "</TrainingGhosts>";
                        firstGhost = 1;
                    } else
                    {   if(s.indexOf("<TrainingGhosts>") > -1)
                        {   ghostblock = true;
                        }
                        // Only the closing tag of a block seen open for this profile receives the
                        // line; firstGhost then stops further inserts.
                        if(s.indexOf("</TrainingGhosts>") > -1 && ghostblock)
                        {   ghostblock = false;
                            bw.write(ghostLine+"\r\n");
                            firstGhost = 1;
                        }
                    }
                }
                // endif nickname found

                bw.write(s+"\r\n");
            }
            // Apart from the inserted lines, every input line is copied unchanged.
            br.close();
            bw.flush();
            bw.close();
        } catch (IOException e)
        {   failed = true;
        } finally
        {   if(br != null)
            {   try
                {   br.close();
                    if(bw != null)
                    {   bw.close();
                    }
                } catch (IOException e)
                {   failed = true;
                }
            }
        }

        if(failed)
        {   gc21.showToast(getActivity(), getString(R.string.toast_activate_failed).replace("reason", "IO-Error"), Toast.LENGTH_LONG);
            profileBak.renameTo(profile);
        } else
        {   String result = getString(R.string.toast_activate_failed).replace("reason", getString(R.string.toast_nick_notfound).replace("thisname", "CHIEFANALYSTPROFIL"));  // C21N "thisname" nicht gefunden
            if(firstGhost == 1)
            {   result = getString(R.string.toast_activate_insert);
            }
            // Success here is reported with a short toast, unlike the long one used by
            // activateGhost.
            gc21.showToast(getActivity(), result, Toast.LENGTH_SHORT);
            profileBak.delete();
        }
    }

    /**
     * Removes every ghost line from the fixed CHIEFANALYSTPROFIL profile and counts them. The
     * TrainingGhosts tags and all other profiles are kept.
     */
    private void deleteMulti()
    {   int count = 0;
        File profile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Android/data/com.valrivio.oc19.mobile/files/OfflineProfiles.xml");
        File profileBak = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Android/data/com.valrivio.oc19.mobile/files/OfflineProfiles.xml.old");
        boolean failed = false;
        profile.renameTo(profileBak);
        BufferedReader br = null;
        BufferedWriter bw = null;
        String s;
        String nickprev = "";
        boolean skip = false;

        try
        {   br = new BufferedReader(new FileReader(profileBak));
            bw = new BufferedWriter(new FileWriter(profile));

            while((s = br.readLine()) != null)
            {   // read nick
                int valPos = s.indexOf("<Nickname>");
                if(valPos > -1)
                {   int valEndPos = s.indexOf("</Nickname>", "<Nickname>".length());
                    if(valEndPos > -1)
                    {   nickprev = s.substring(valPos+"<Nickname>".length(), valEndPos);
                    }
                }

                // skip starts true for each line, and a line is written only while skip stays
                // true; a ghost line of the fixed profile sets it to false and is dropped.
                skip = true;

                // check for nick and Ghost
                if(s.indexOf("<GhostDataPair Data=") > -1 && nickprev.equals("CHIEFANALYSTPROFIL"))// check Ghost and Fixed nick
                {   skip = false;
                    // For three removed lines, the message has "count" replaced by 3; exactly one
                    // line uses its own message, and zero uses the none message.
                    count++;
                }

                // A line that is not dropped is copied with \r\n line endings.
                if(skip)
                {   bw.write(s+"\r\n");
                }
            }
            br.close();
            bw.flush();
            bw.close();
        } catch (IOException e)
        {   failed = true;
        } finally
        {   if(br != null)
            {   try
                {   br.close();
                    if(bw != null)
                    {   bw.close();
                    }
                } catch (IOException e)
                {   failed = true;
                }
            }
        }

        // The backup is restored on failure and deleted on success, as in the other rewrites.
        if(failed)
        {   gc21.showToast(getActivity(), getString(R.string.toast_delete_all_failed), Toast.LENGTH_LONG);
            profileBak.renameTo(profile);
        } else
        {   if(count != 0)
            {   if(count != 1)
                {   gc21.showToast(getActivity(), getString(R.string.toast_delete_all_ok).replace("count",String.valueOf(count)), Toast.LENGTH_SHORT);
                } else
                {   gc21.showToast(getActivity(), getString(R.string.toast_delete_all_one_ok), Toast.LENGTH_SHORT);
                }
            } else
            {   gc21.showToast(getActivity(), getString(R.string.toast_delete_all_none_ok), Toast.LENGTH_SHORT);
            }
            profileBak.delete();
        }
    }

    /**
     * Sets MultiGhost=true in the DeveloperSettings attribute of the header line and keeps the
     * ShowControls value found there.
     */
    private void activateMultiSupport()
    {   boolean foundHeader = false;
        File profile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Android/data/com.valrivio.oc19.mobile/files/OfflineProfiles.xml");
        File profileBak = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Android/data/com.valrivio.oc19.mobile/files/OfflineProfiles.xml.old");
        boolean failed = false;
        profile.renameTo(profileBak);
        BufferedReader br = null;
        BufferedWriter bw = null;
        String s;

        try
        {   br = new BufferedReader(new FileReader(profileBak));
            bw = new BufferedWriter(new FileWriter(profile));

            while((s = br.readLine()) != null)
            {   // MultiSupport
                // Only the first header line is touched; all lines, changed or not, are written
                // back in the same order.
                if(!foundHeader)
                {   if(s.indexOf("<OfflineProfiles ") > -1)
                    {   int mPos = s.indexOf(" DeveloperSettings=");
                        // Everything from DeveloperSettings to the end of the line is replaced by
                        // the new attribute and >, so this assumes it is the last attribute of the
                        // tag. With the attribute missing, the last character is cut off and the
                        // attribute is added.
                        if(mPos > -1)
                        {   if(s.indexOf("ShowControls=true", mPos) > -1)
                            {   s = s.substring(0, mPos)+" DeveloperSettings=\"ShowControls=true ;MultiGhost=true \">";
                            } else
                            {   s = s.substring(0, mPos)+" DeveloperSettings=\"ShowControls=false;MultiGhost=true \">";
                            }
                        } else
                        {   s = s.substring(0, s.length()-1)+" DeveloperSettings=\"ShowControls=false;MultiGhost=true \">";
                        }
                        // Set once the header is rewritten, so later lines with the same text stay
                        // unchanged.
                        foundHeader = true;
                    }
                }
                bw.write(s+"\r\n");
            }
            br.close();
            bw.flush();
            bw.close();
        } catch (IOException e)
        {   failed = true;
        } finally
        {   if(br != null)
            {   try
                {   br.close();
                    if(bw != null)
                    {   bw.close();
                    }
                } catch (IOException e)
                {   failed = true;
                }
            }
        }

        if(failed)
        {   gc21.showToast(getActivity(), "Fehler OfflineProfiles", Toast.LENGTH_SHORT);
            profileBak.renameTo(profile);
        } else
        {   gc21.showToast(getActivity(), "OfflineProfiles Update", Toast.LENGTH_SHORT);
            profileBak.delete();
        }
    }

    /**
     * Sets ShowControls=true in the header's DeveloperSettings and keeps the MultiGhost value; the
     * header is rewritten the same way as in activateMultiSupport.
     */
    private void activateControls()
    {   boolean foundHeader = false;
        File profile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Android/data/com.valrivio.oc19.mobile/files/OfflineProfiles.xml");
        File profileBak = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Android/data/com.valrivio.oc19.mobile/files/OfflineProfiles.xml.old");
        boolean failed = false;
        profile.renameTo(profileBak);
        BufferedReader br = null;
        BufferedWriter bw = null;
        String s;

        try
        {   br = new BufferedReader(new FileReader(profileBak));
            bw = new BufferedWriter(new FileWriter(profile));

            while((s = br.readLine()) != null)
            {   // ShowControls
                if(!foundHeader)
                {   if(s.indexOf("<OfflineProfiles ") > -1)
                    {   int mPos = s.indexOf(" DeveloperSettings=");
                        // The current MultiGhost state is read from the text after the attribute
                        // start, and written back with ShowControls=true.
                        if(mPos > -1)
                        {   if(s.indexOf("MultiGhost=true", mPos) > -1)
                            {   s = s.substring(0, mPos)+" DeveloperSettings=\"ShowControls=true ;MultiGhost=true \">";
                            } else
                            {   s = s.substring(0, mPos)+" DeveloperSettings=\"ShowControls=true ;MultiGhost=false\">";
                            }
                        } else
                        {   s = s.substring(0, s.length()-1)+" DeveloperSettings=\"ShowControls=true ;MultiGhost=false\">";
                        }
                        foundHeader = true;
                    }
                }
                bw.write(s+"\r\n");
            }
            br.close();
            bw.flush();
            bw.close();
        } catch (IOException e)
        {   failed = true;
        } finally
        {   if(br != null)
            {   try
                {   br.close();
                    if(bw != null)
                    {   bw.close();
                    }
                } catch (IOException e)
                {   failed = true;
                }
            }
        }

        if(failed)
        {   gc21.showToast(getActivity(), "Fehler OfflineProfiles", Toast.LENGTH_SHORT);
            profileBak.renameTo(profile);
        } else
        {   gc21.showToast(getActivity(), "OfflineProfiles Update", Toast.LENGTH_SHORT);
            profileBak.delete();
        }
    }

    /**
     * Sets ShowControls=false and keeps the MultiGhost value, with the same header handling as
     * activateControls.
     */
    private void deactivateControls()
    {   boolean foundHeader = false;
        File profile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Android/data/com.valrivio.oc19.mobile/files/OfflineProfiles.xml");
        File profileBak = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Android/data/com.valrivio.oc19.mobile/files/OfflineProfiles.xml.old");
        boolean failed = false;
        profile.renameTo(profileBak);
        BufferedReader br = null;
        BufferedWriter bw = null;
        String s;

        try
        {   br = new BufferedReader(new FileReader(profileBak));
            bw = new BufferedWriter(new FileWriter(profile));

            while((s = br.readLine()) != null)
            {   // ShowControls
                if(!foundHeader)
                {   if(s.indexOf("<OfflineProfiles ") > -1)
                    {   int mPos = s.indexOf(" DeveloperSettings=");
                        // The values are written with the same padding as in the other two
                        // rewrites, so all three produce the same attribute forms.
                        if(mPos > -1)
                        {   if(s.indexOf("MultiGhost=true", mPos) > -1)
                            {   s = s.substring(0, mPos)+" DeveloperSettings=\"ShowControls=false;MultiGhost=true \">";
                            } else
                            {   s = s.substring(0, mPos)+" DeveloperSettings=\"ShowControls=false;MultiGhost=false\">";
                            }
                        } else
                        {   s = s.substring(0, s.length()-1)+" DeveloperSettings=\"ShowControls=false;MultiGhost=false\">";
                        }
                        foundHeader = true;
                    }
                }

                bw.write(s+"\r\n");
            }
            br.close();
            bw.flush();
            bw.close();
        } catch (IOException e)
        {   failed = true;
        } finally
        {   if(br != null)
            {   try
                {   br.close();
                    if(bw != null)
                    {   bw.close();
                    }
                } catch (IOException e)
                {   failed = true;
                }
            }
        }

        if(failed)
        {   gc21.showToast(getActivity(), "Fehler OfflineProfiles", Toast.LENGTH_SHORT);
            profileBak.renameTo(profile);
        } else
        {   gc21.showToast(getActivity(), "OfflineProfiles Update", Toast.LENGTH_SHORT);
            profileBak.delete();
        }
    }

    /**
     * Adds a new profile named CHIEFANALYSTPROFIL with an empty TrainingGhosts block, placed right
     * after the first profile in the file.
     */
    private void initChiefAnalystProfile()
    {   boolean chiefInserted = false;
        File profile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Android/data/com.valrivio.oc19.mobile/files/OfflineProfiles.xml");
        File profileBak = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Android/data/com.valrivio.oc19.mobile/files/OfflineProfiles.xml.old");
        boolean failed = false;
        profile.renameTo(profileBak);
        BufferedReader br = null;
        BufferedWriter bw = null;
        String s;

        try
        {   br = new BufferedReader(new FileReader(profileBak));
            bw = new BufferedWriter(new FileWriter(profile));

            while((s = br.readLine()) != null)
            {   // Chief Analyst
                // Only the first closing profile tag triggers the insert, since chiefInserted
                // stops further matches.
                if(!chiefInserted)
                {   int pos = s.indexOf("</OfflineProfile>");
                    // Before the first closing tag, a closing tag, the new open tag, the nickname
                    // and the block are written. The original closing line then follows and closes
                    // the new profile, so the first profile ends with the inserted tag.
                    if(pos > -1)
                    {   bw.write("    </OfflineProfile>\r\n");
                        bw.write("    <OfflineProfile xsi:type=\"GameOfflineProfile\">\r\n");
                        bw.write("      <Nickname>CHIEFANALYSTPROFIL</Nickname>\r\n");
                        bw.write("      <TrainingGhosts>\r\n");
                        bw.write("      </TrainingGhosts>\r\n");
                        chiefInserted = true;
                    }
                }
                
                // Every input line is written after any inserted text, so the original closing tag
                // ends up after the new profile.
                bw.write(s+"\r\n");
            }
            br.close();
            bw.flush();
            bw.close();
        } catch (IOException e)
        {   failed = true;
        } finally
        {   if(br != null)
            {   try
                {   br.close();
                    if(bw != null)
                    {   bw.close();
                    }
                } catch (IOException e)
                {   failed = true;
                }
            }
        }

        // The same restore-or-delete step on the backup as the other rewrites, with short
        // fixed-text toasts.
        if(failed)
        {   gc21.showToast(getActivity(), "Insert Chief failed", Toast.LENGTH_SHORT);
            profileBak.renameTo(profile);
        } else
        {   gc21.showToast(getActivity(), "Chief Inserted", Toast.LENGTH_SHORT);
            profileBak.delete();
        }
    }

    /**
     * Starts an upload task for the active ghost. On each RETRY result, the method runs again and
     * reads gc21.currentActiveGhost anew at that moment; other results end the chain.
     */
    public void uploadGhostActive()
    {   UploadGhost.UploadGhostResponse delegate = new UploadGhost.UploadGhostResponse()
        {   @Override
            public void onFinish(UploadGhost.Error error)
            {   if(error == UploadGhost.Error.RETRY)
                {   uploadGhostActive();
                }
            }
        };
        // The Context used is the one captured at the last upload click.
        new UploadGhost(mContext, gc21.currentActiveGhost, delegate).execute();
    }

    /**
     * Same retry chain as uploadGhostActive, but for gc21.currentGhostFile.
     */
    public void uploadGhost()
    {   UploadGhost.UploadGhostResponse delegate = new UploadGhost.UploadGhostResponse()
        {   @Override
            public void onFinish(UploadGhost.Error error)
            {   if(error == UploadGhost.Error.RETRY)
                {   uploadGhost();
                }
            }
        };
        // The ghost file reference is read each time the task starts, including on every retry.
        new UploadGhost(mContext, gc21.currentGhostFile, delegate).execute();
    }

    /**
     * Reads the app folder file named by ghost.fileName and passes its first ghost line to addLine
     * if its GameMode is DEFAULT. Returns true only when the file is missing or cannot be read;
     * when no usable line is found it returns false, and the ghost data stays empty.
     */
    public boolean readGhost(Ghost ghost)
    {   File gFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Android/data/com.valrivio.gc21/"+ghost.fileName);
        // A missing file counts as a failed read, and the method returns true.
        if(gFile.exists())
        {   BufferedReader br = null;
            try
            {   br = new BufferedReader(new FileReader(gFile));
                String line;

                // Lines are scanned until the first line that contains a ghost entry.
                while((line = br.readLine()) != null)
                {   int pos = line.indexOf("<GhostDataPair Data=");     // Look for Ghost
                    int posMode = pos;
                    // A ghost line is added only when DEFAULT appears somewhere after GameMode= on
                    // that line.
                    if(pos > -1)
                    {   int gPos = line.indexOf("GameMode=");
                        if(gPos > -1)
                        {   posMode = line.indexOf("DEFAULT", gPos);       // must be DEFAULT
                            if(posMode > -1)
                            {   ghost.addLine(line);
                            }
                        }
                        // The loop ends at the first ghost line whether it was added or not, so a
                        // file whose first ghost is not DEFAULT yields no data.
                        break;                                          // only the first Ghost is processed
                    }
                }
                br.close();
            } catch(IOException e)
            {   // discard, not ready
                // The early return still runs finally; a close error there also returns true.
                return true;
            } finally
            {   if(br != null)
                {   try
                    {   br.close();
                    } catch(IOException e)
                    {   // discard, not ready
                        return true;
                    }
                }
            }
        } else
        {   return true;
        }
        return false;
    }

    /**
     * Loads a ghost from a content URI into ghost, returning true on failure. The provider's SIZE
     * column, when present, rejects files over 250000 bytes; a missing column or empty cursor
     * counts as size 0 and passes.
     */
    private boolean readUriData(Uri uri, Ghost ghost)
    {   ContentResolver cr = getActivity().getContentResolver();
        // The cursor is used only for the size; it is closed before the stream is opened.
        Cursor returnCursor = cr.query(uri, null, null, null, null);
        if(returnCursor != null)
        {   int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
            long filesize = (sizeIndex >= 0 && returnCursor.moveToFirst()) ? returnCursor.getLong(sizeIndex) : 0;
            returnCursor.close();
            // The limit applies only to the size the provider reports; the stream read below has
            // no limit of its own.
            if(filesize > 250000)
            {   gc21.showToast(getActivity(), getString(R.string.toast_ghost_toobig), Toast.LENGTH_LONG);
                return true;
            }
        }

        InputStream in = null;
        String line;

        try
        {   in = cr.openInputStream(uri);
            // Returns null on a read error, which is reported as failure below.
            line = getStringFromInputStream(in);

            if(line == null)
            {   return true;
            }

            // The whole content goes to addLine as one string with the line breaks removed.
            ghost.addLine(line);

        } catch(FileNotFoundException fe)
        {   return true;
        } finally
        {   if(in != null)
            {   try
                {   in.close();
                } catch(IOException e)
                {   // discard, not ready
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Joins all lines of the stream without their line terminators, so "a\r\nb" becomes "ab" and
     * an empty stream gives "". Returns null if reading or closing fails.
     */
    private static String getStringFromInputStream(InputStream in)
    {   BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        String line;

        try
        {   br = new BufferedReader(new InputStreamReader(in));
            // readLine drops \n, \r and \r\n, so the result holds no line breaks.
            while((line = br.readLine()) != null)
            {   sb.append(line);
            }
        } catch(IOException e)
        {   return null;
        } finally
        {   if(br != null)
            {   try
                {   br.close();
                } catch (IOException e)
                {   return null;
                }
            }
        }
        return sb.toString();
    }

    /**
     * True when the canonical path of file lies inside folder; canonical paths resolve .. and
     * symbolic links.
     */
    private static boolean isInFolder(File folder, File file)
    {   try
        {   String base = folder.getCanonicalPath()+File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch(IOException e)
        {   return false;
        }
    }

    /**
     * True when the package manager returns info for the name. Any exception, such as the one
     * thrown for an unknown name, gives false.
     */
    private boolean isPackageInstalled(String packagename)
    {   PackageManager pm = getContext().getPackageManager();
        try
        {   pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch(Exception e)
        {   return false;
        }
    }
}
