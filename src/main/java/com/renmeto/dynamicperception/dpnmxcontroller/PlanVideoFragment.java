/*
 * Plans a video move from a length and a one-shot or ping-pong mode, then starts it through the
 * service. The length is kept in a static field that only setVideoLength assigns. The picker here
 * does not store its result; it forwards the result to MainActivity.setVideoLength with
 * PlanMoveFragment.PAGE_TIMELAPSE. The mode is loaded from and saved to default SharedPreferences,
 * so onAttach must run before onViewCreated.
 */
package com.renmeto.dynamicperception.dpnmxcontroller;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.renmeto.dynamicperception.dpnmxcontroller.widget.NumberPickerDialog;

public class PlanVideoFragment extends MainFragment {

    /**
     * A true value under this key means ping-pong and false means one-shot.
     */
    static final String KEY_VIDEO_ONE_SHOT_PING_PONG = "key_video_one_shot_ping_pong";
    /**
     * Static, so the length survives view recreation and can be set before any view exists.
     */
    private static int _durationMs;
    private static boolean _pingpongChecked;

    private SharedPreferences _preferences;
    private TextView _duration;
    private RadioButton _pingpong;
    private RadioButton _oneshot;

    private NumberPickerDialog _dialog;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        _preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_plan_video, container, false);

        _duration = (TextView) view.findViewById(R.id.video_duration);
        _pingpong = (RadioButton) view.findViewById(R.id.video_pingpong);
        _oneshot = (RadioButton) view.findViewById(R.id.video_oneshot);

        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // Reads the saved mode each time the view is built, which replaces the static value.
        _pingpongChecked = _preferences.getBoolean(KEY_VIDEO_ONE_SHOT_PING_PONG, false);

        _dialog = new NumberPickerDialog(getActivity(), new NumberPickerDialog.NumberPickerListener() {
            @Override
            public void onReceiveResult(int milliseconds) {
                // The picked length is not stored here. _durationMs changes only when
                // setVideoLength is called.
                MainActivity.setVideoLength(milliseconds, PlanMoveFragment.PAGE_TIMELAPSE);
            }
        }).displayMinutes();
        _duration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _dialog.show(_durationMs);
            }
        });
        // Shows whatever setVideoLength stored earlier, including a value set while no view
        // existed.
        _duration.setText(NumberPickerDialog.formatMinutes(_durationMs));

        // The mode is applied before the listener is attached, so restoring it does not call the
        // listener.
        if (_pingpongChecked) {
            _pingpong.setChecked(true);
        } else {
            _oneshot.setChecked(true);
        }

        _pingpong.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                _pingpongChecked = isChecked;
            }
        });

        MainActivity.setInitialExposure();
    }

    /**
     * Plan Video開始
     */
    void onNextClicked() {
        // A zero length blocks the start with a toast, and nothing is saved or sent.
        if (_durationMs == 0) {
            Toast.makeText(getActivity(), "Duration is not set correctly.", Toast.LENGTH_SHORT).show();
        } else {
            // The mode is saved only when the plan is actually sent.
            _preferences.edit().putBoolean(KEY_VIDEO_ONE_SHOT_PING_PONG, _pingpongChecked).apply();
            getMainActivity().getService().planVideo(_durationMs, _pingpongChecked);
        }
    }

    void setVideoLength(int milliseconds) {
        _durationMs = milliseconds;
        // The view may not exist yet. The value is kept in the static field and shown by
        // onViewCreated.
        if (_duration != null) {
            _duration.setText(NumberPickerDialog.formatMinutes(_durationMs));
        }
    }

    @Override
    public int getTitleId() {
        return R.string.video;
    }

}
