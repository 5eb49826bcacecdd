/*
 * Shows the login screen for the stored nickname and lets the user log in with a password or log
 * out. On each start, setElements reads the nickname and password preferences to pick one of three
 * states: no nickname, already logged in with logout enabled, or password entry. A login click
 * runs a LoginUser task with the typed password. When that task ends, or after a logout that
 * clears the stored password, the hosting activity is told through OnFragmentInteractionListener,
 * which onAttach requires it to implement.
 */
package com.valrivio.gc21;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

/*
 * Activities containing this fragment MUST implement the {@link OnFragmentInteractionListener} interface.
 */
public class LoginFragment extends Fragment implements View.OnClickListener {

    /**
     * Every call in this class passes 0 as the argument.
     */
    public interface OnFragmentInteractionListener {
        void onLoginFragmentInteraction(int c);
    }
    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    private OnFragmentInteractionListener mListener;
    private TextView tvInfo;
    private EditText etPass1;
    private ImageButton btnLogin;
    private ImageButton btnLogout;

    public LoginFragment() {
    }

    /**
     * Throws at attach time when the host lacks the listener, so later uses of mListener can rely
     * on it being set while attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        // add backbutton to the appbar
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        setHasOptionsMenu(false);

        tvInfo = view.findViewById(R.id.TextViewUserInfo);
        etPass1 = view.findViewById(R.id.EditTextPass1);
        btnLogin = view.findViewById(R.id.ButtonLogin);
        btnLogout = view.findViewById(R.id.ButtonLogout);

        btnLogin.setOnClickListener(this);
        btnLogout.setOnClickListener(this);

        // Enables the login button only for passwords of five or more characters; four or fewer
        // dim it to 35% opacity and disable it.
        etPass1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() <= 4) {
                    btnLogin.setAlpha(0.35f);
                    btnLogin.setEnabled(false);
                } else {
                    btnLogin.setAlpha(1f);
                    btnLogin.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        return view;
    }

    /**
     * Runs setElements on every start, so the screen reflects preference changes made while it was
     * hidden.
     */
    @Override
    public void onStart() {
        super.onStart();
        setElements();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a LoginUser callback arriving after detach can detect it and return
        // early.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ButtonLogin:
                login();
                break;
            case R.id.ButtonLogout:
                // setElements treats an empty stored password as logged out.
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("password", "").apply();
                mListener.onLoginFragmentInteraction(0);
                break;
        }
    }

    /**
     * Reads the password field at call time, so a retry from the failure dialog resends whatever
     * the field holds then.
     */
    private void login() {
        LoginUser.LoginUserResponse listener = new LoginUser.LoginUserResponse() {
            @Override
            public void onFinish(LoginUser.Error retCode) {
                // detached meanwhile, e.g. by a rotation: the new fragment takes over
                if (mListener == null) return;
                // RETRY starts a fresh task; any other outcome, whether success or a failure the
                // user cancelled, ends by notifying the host with 0.
                if (retCode ==LoginUser.Error.RETRY) login();
                else mListener.onLoginFragmentInteraction(0);
            }
        };
        LoginUser loginUser = new LoginUser(getContext(), etPass1.getText().toString(), listener);
        loginUser.execute();
    }

    /**
     * Disables both buttons first and then enables only the one the state allows. Clearing the
     * password field also fires the watcher, which keeps login disabled until five characters are
     * typed.
     */
    public void setElements() {

        btnLogin.setAlpha(0.35f);
        btnLogin.setEnabled(false);
        btnLogout.setAlpha(0.35f);
        btnLogout.setEnabled(false);

        etPass1.setText("");
        etPass1.setVisibility(View.INVISIBLE);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        String nickname = sharedPref.getString("nickname", "");
        String password = sharedPref.getString("password", "");

        if (nickname.equals("")) {
            tvInfo.setText(getString(R.string.text_login_nonick));
        } else if (!password.equals("")) {
            // The literal "user" in the string resource is replaced by the nickname.
            tvInfo.setText(getString(R.string.text_login_already).replace("user", nickname));
            btnLogout.setAlpha(1f);
            btnLogout.setEnabled(true);
        } else {
            tvInfo.setText(getString(R.string.text_login_welcome).replace("user", nickname));
            etPass1.setVisibility(View.VISIBLE);
        }
    }

}
