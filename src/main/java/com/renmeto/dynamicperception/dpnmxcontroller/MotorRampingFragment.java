/*
 * Lets the user shape the speed ramp of three motor axes (slide, pan and tilt) with four seek bars
 * each, and exchanges the resulting ramp values with the controller through NmxBleService. On
 * start it registers a broadcast receiver and asks the service for the current ramping. For each
 * axis, the lead-in, lead-out, acceleration and deceleration replies are stored, and the
 * travel-time reply then folds them into a total that is halved; every later value is a percentage
 * of that half. The Next button turns the bar positions back into shot counts, sends all fifteen
 * values through motorRamping, and saves the bar positions to default shared preferences, which a
 * one-time layout pass reloads. A nested listener keeps each pair of opposing bars at a combined
 * progress of at most 100 and redraws the line joining their thumbs.
 */
package com.renmeto.dynamicperception.dpnmxcontroller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.SeekBar;
import android.widget.Toast;

import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxBleService;
import com.renmeto.dynamicperception.dpnmxcontroller.widget.DrawLinearLayout;
import com.renmeto.dynamicperception.dpnmxcontroller.widget.DrawRelativeLayout;

/**
 * Relies on MainFragment's getMainActivity for the service and for navigation. The slide, pan and
 * tilt field groups below are parallel, so a change to one axis's handling has to be repeated for
 * the other two.
 */
public class MotorRampingFragment extends MainFragment{

    /**
     * Taken from the main activity in onAttach, so it is set before onStart calls getMotorRamping
     * and before Next can send.
     */
    private NmxBleService _service;

    /**
     * Acceleration start and deceleration end are the bars whose percentages become lead-in and
     * lead-out. The acceleration and deceleration values take whatever each pair leaves unused,
     * which is 100 minus both bars. The two end bars are rotated 180 degrees in onCreateView.
     */
    private SeekBar _accelerationStartSlide;
    private SeekBar _accelerationEndSlide;
    private SeekBar _decelerationStartSlide;
    private SeekBar _decelerationEndSlide;
    /**
     * These hold shot counts. The receiver fills them, then calculateSlide and the Next button
     * overwrite them from the bars, and Next sends them to the service.
     */
    private int _leadInSlide;
    private int _leadOutSlide;
    private int _accelerationSlide;
    private int _decelerationSlide;
    /**
     * Holds the travel time as received, then the full total once calculateSlide adds lead-in and
     * lead-out, and finally the middle part that Next sends.
     */
    private int _travelShotsTravelTimeSlide;
    /**
     * Half of the total, rounded down, is the base that all percentages apply to; _oddSlide keeps
     * the dropped remainder so Next can add it back. Both stay 0 and false until a travel-time
     * reply arrives, and until then Next sends zeros for this axis.
     */
    private int _halfSlide;
    private boolean _oddSlide;

    private SeekBar _accelerationStartPan;
    private SeekBar _accelerationEndPan;
    private SeekBar _decelerationStartPan;
    private SeekBar _decelerationEndPan;
    /**
     * Pan counterparts of the slide values, with the same lifecycle.
     */
    private int _leadInPan;
    private int _leadOutPan;
    private int _accelerationPan;
    private int _decelerationPan;
    private int _travelShotsTravelTimePan;
    private int _halfPan;
    private boolean _oddPan;

    private SeekBar _accelerationStartTilt;
    private SeekBar _accelerationEndTilt;
    private SeekBar _decelerationStartTilt;
    private SeekBar _decelerationEndTilt;
    /**
     * Tilt counterparts of the slide values, with the same lifecycle.
     */
    private int _leadInTilt;
    private int _leadOutTilt;
    private int _accelerationTilt;
    private int _decelerationTilt;
    private int _travelShotsTravelTimeTilt;
    private int _halfTilt;
    private boolean _oddTilt;

    /**
     * Stores each per-axis reply from the service. The travel-time reply for an axis also runs
     * that axis's calculation, so lead-in and lead-out for the axis must arrive first; otherwise
     * the total is built from older or zero values. Any action tested here must also be added in
     * makeIntentFilter, or it is never delivered.
     */
    private final BroadcastReceiver _getMotorRampingReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(@NonNull Context context, @NonNull Intent intent){
            final String action = intent.getAction();
            if(NmxBleService.RESPONSE_LEAD_IN_SLIDE.equals(action)){
                // A reply without this extra reads as 0.
                _leadInSlide = intent.getIntExtra("com.renmeto.bluetooth.dynamicperception.EXTRA_DATA", 0);
            }else if(NmxBleService.RESPONSE_LEAD_OUT_SLIDE.equals(action)){
                _leadOutSlide = intent.getIntExtra("com.renmeto.bluetooth.dynamicperception.EXTRA_DATA", 0);
            }else if(NmxBleService.RESPONSE_ACCELERATION_SLIDE.equals(action)){
                _accelerationSlide = intent.getIntExtra("com.renmeto.bluetooth.dynamicperception.EXTRA_DATA", 0);
            }else if(NmxBleService.RESPONSE_DECELERATION_SLIDE.equals(action)){
                _decelerationSlide = intent.getIntExtra("com.renmeto.bluetooth.dynamicperception.EXTRA_DATA", 0);
            }else if(NmxBleService.RESPONSE_TRAVEL_SHOTS_TRAVEL_TIME_SLIDE.equals(action)){
                _travelShotsTravelTimeSlide = intent.getIntExtra("com.renmeto.bluetooth.dynamicperception.EXTRA_DATA", 0);
                // Runs only after the travel time is stored, because calculateSlide adds it to the
                // lead-in and lead-out received before it.
                calculateSlide();
            }else if(NmxBleService.RESPONSE_LEAD_IN_PAN.equals(action)){
                _leadInPan = intent.getIntExtra("com.renmeto.bluetooth.dynamicperception.EXTRA_DATA", 0);
            }else if(NmxBleService.RESPONSE_LEAD_OUT_PAN.equals(action)){
                _leadOutPan = intent.getIntExtra("com.renmeto.bluetooth.dynamicperception.EXTRA_DATA", 0);
            }else if(NmxBleService.RESPONSE_ACCELERATION_PAN.equals(action)){
                _accelerationPan = intent.getIntExtra("com.renmeto.bluetooth.dynamicperception.EXTRA_DATA", 0);
            }else if(NmxBleService.RESPONSE_DECELERATION_PAN.equals(action)){
                _decelerationPan = intent.getIntExtra("com.renmeto.bluetooth.dynamicperception.EXTRA_DATA", 0);
            }else if(NmxBleService.RESPONSE_TRAVEL_SHOTS_TRAVEL_TIME_PAN.equals(action)){
                _travelShotsTravelTimePan = intent.getIntExtra("com.renmeto.bluetooth.dynamicperception.EXTRA_DATA", 0);
                calculatePan();
            }else if(NmxBleService.RESPONSE_LEAD_IN_TILT.equals(action)){
                _leadInTilt = intent.getIntExtra("com.renmeto.bluetooth.dynamicperception.EXTRA_DATA", 0);
            }else if(NmxBleService.RESPONSE_LEAD_OUT_TILT.equals(action)){
                _leadOutTilt = intent.getIntExtra("com.renmeto.bluetooth.dynamicperception.EXTRA_DATA", 0);
            }else if(NmxBleService.RESPONSE_ACCELERATION_TILT.equals(action)){
                _accelerationTilt = intent.getIntExtra("com.renmeto.bluetooth.dynamicperception.EXTRA_DATA", 0);
            }else if(NmxBleService.RESPONSE_DECELERATION_TILT.equals(action)){
                _decelerationTilt = intent.getIntExtra("com.renmeto.bluetooth.dynamicperception.EXTRA_DATA", 0);
            }else if(NmxBleService.RESPONSE_TRAVEL_SHOTS_TRAVEL_TIME_TILT.equals(action)){
                _travelShotsTravelTimeTilt = intent.getIntExtra("com.renmeto.bluetooth.dynamicperception.EXTRA_DATA", 0);
                calculateTilt();
            }else if(NmxBleService.FAILURE_MOTOR_RAMPING_SLIDE.equals(action)){
                // Failure replies only inform the user; no stored value changes.
                Toast.makeText(getActivity(), "Invalid Slide Ramping, motors can't move fast enough", Toast.LENGTH_SHORT).show();
            }else if(NmxBleService.FAILURE_MOTOR_RAMPING_PAN.equals(action)){
                Toast.makeText(getActivity(), "Invalid Pan Ramping, motors can't move fast enough", Toast.LENGTH_SHORT).show();
            }else if(NmxBleService.FAILURE_MOTOR_RAMPING_TILT.equals(action)){
                Toast.makeText(getActivity(), "Invalid Tilt Ramping, motors can't move fast enough", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public int getTitleId(){
        return R.string.motor_ramping;
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // onStart and the Next button both call through this field without checking it, so the
        // activity must already hold a service when the fragment attaches.
        _service = getMainActivity().getService();
    }

    /**
     * Rebuilds the full length from the three received parts, splits it into a half and an odd
     * flag, then converts the current bar positions into shot counts over that half. Example:
     * travel 80, lead-in 10 and lead-out 11 give a total of 101, odd true and half 50; with
     * acceleration start at 10, the new lead-in is 50 * 10 / 100 = 5.
     */
    private void calculateSlide(){
        // Must run before lead-in and lead-out are overwritten below, since the received values
        // are part of this sum.
        _travelShotsTravelTimeSlide += _leadInSlide + _leadOutSlide;
        _oddSlide = (_travelShotsTravelTimeSlide % 2) != 0;
        // Integer division drops the remainder, which is why the odd flag is taken first.
        _halfSlide = _travelShotsTravelTimeSlide / 2;
        _leadInSlide = getLeadInOut(_accelerationStartSlide, _halfSlide);
        _leadOutSlide = getLeadInOut(_decelerationEndSlide, _halfSlide);
        // The acceleration share is what the acceleration pair leaves unused, applied to the half.
        _accelerationSlide = getAccelerationDeceleration(_accelerationStartSlide, _accelerationEndSlide, _halfSlide);
        _decelerationSlide = getAccelerationDeceleration(_decelerationStartSlide, _decelerationEndSlide, _halfSlide);
    }

    /**
     * Same steps as calculateSlide, applied to the pan fields and bars.
     */
    private void calculatePan(){
        _travelShotsTravelTimePan += _leadInPan + _leadOutPan;
        _oddPan = (_travelShotsTravelTimePan % 2) != 0;
        _halfPan = _travelShotsTravelTimePan / 2;
        _leadInPan = getLeadInOut(_accelerationStartPan, _halfPan);
        _leadOutPan = getLeadInOut(_decelerationEndPan, _halfPan);
        _accelerationPan = getAccelerationDeceleration(_accelerationStartPan, _accelerationEndPan, _halfPan);
        _decelerationPan = getAccelerationDeceleration(_decelerationStartPan, _decelerationEndPan, _halfPan);
    }

    /**
     * Same steps as calculateSlide, applied to the tilt fields and bars.
     */
    private void calculateTilt(){
        _travelShotsTravelTimeTilt += _leadInTilt + _leadOutTilt;
        _oddTilt = (_travelShotsTravelTimeTilt % 2) != 0;
        _halfTilt = _travelShotsTravelTimeTilt / 2;
        _leadInTilt = getLeadInOut(_accelerationStartTilt, _halfTilt);
        _leadOutTilt = getLeadInOut(_decelerationEndTilt, _halfTilt);
        _accelerationTilt = getAccelerationDeceleration(_accelerationStartTilt, _accelerationEndTilt, _halfTilt);
        _decelerationTilt = getAccelerationDeceleration(_decelerationStartTilt, _decelerationEndTilt, _halfTilt);
    }

    /**
     * Restores the bar positions that the Next button saved, keyed by the service's response
     * action strings; a key never saved yields 0. Each key must map to the same bar here as when
     * saving, or bars come back swapped. Every progress change runs the pair listener, which
     * redraws the line and keeps the pair within 100.
     */
    private void loadPercentagesFromPreferences(){
        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getActivity());
        _accelerationStartSlide.setProgress(SP.getInt(NmxBleService.RESPONSE_LEAD_IN_SLIDE, 0));
        _decelerationEndSlide.setProgress(SP.getInt(NmxBleService.RESPONSE_LEAD_OUT_SLIDE, 0));
        _accelerationEndSlide.setProgress(SP.getInt(NmxBleService.RESPONSE_ACCELERATION_SLIDE, 0));
        _decelerationStartSlide.setProgress(SP.getInt(NmxBleService.RESPONSE_DECELERATION_SLIDE, 0));
        _accelerationStartPan.setProgress(SP.getInt(NmxBleService.RESPONSE_LEAD_IN_PAN, 0));
        _decelerationEndPan.setProgress(SP.getInt(NmxBleService.RESPONSE_LEAD_OUT_PAN, 0));
        _accelerationEndPan.setProgress(SP.getInt(NmxBleService.RESPONSE_ACCELERATION_PAN, 0));
        _decelerationStartPan.setProgress(SP.getInt(NmxBleService.RESPONSE_DECELERATION_PAN, 0));
        _accelerationStartTilt.setProgress(SP.getInt(NmxBleService.RESPONSE_LEAD_IN_TILT, 0));
        _decelerationEndTilt.setProgress(SP.getInt(NmxBleService.RESPONSE_LEAD_OUT_TILT, 0));
        _accelerationEndTilt.setProgress(SP.getInt(NmxBleService.RESPONSE_ACCELERATION_TILT, 0));
        _decelerationStartTilt.setProgress(SP.getInt(NmxBleService.RESPONSE_DECELERATION_TILT, 0));
    }

    @Override
    public void onStart(){
        super.onStart();
        // The receiver is registered before the request, so replies that follow getMotorRamping
        // find it in place.
        getActivity().registerReceiver(_getMotorRampingReceiver, makeIntentFilter());
        _service.getMotorRamping();
    }

    /**
     * Lists every action the receiver's branches test for, including the three failure actions.
     */
    private static IntentFilter makeIntentFilter(){
        final IntentFilter INTENT_FILTER = new IntentFilter();
        INTENT_FILTER.addAction(NmxBleService.RESPONSE_LEAD_IN_SLIDE);
        INTENT_FILTER.addAction(NmxBleService.RESPONSE_LEAD_OUT_SLIDE);
        INTENT_FILTER.addAction(NmxBleService.RESPONSE_ACCELERATION_SLIDE);
        INTENT_FILTER.addAction(NmxBleService.RESPONSE_DECELERATION_SLIDE);
        INTENT_FILTER.addAction(NmxBleService.RESPONSE_TRAVEL_SHOTS_TRAVEL_TIME_SLIDE);
        INTENT_FILTER.addAction(NmxBleService.RESPONSE_LEAD_IN_PAN);
        INTENT_FILTER.addAction(NmxBleService.RESPONSE_LEAD_OUT_PAN);
        INTENT_FILTER.addAction(NmxBleService.RESPONSE_ACCELERATION_PAN);
        INTENT_FILTER.addAction(NmxBleService.RESPONSE_DECELERATION_PAN);
        INTENT_FILTER.addAction(NmxBleService.RESPONSE_TRAVEL_SHOTS_TRAVEL_TIME_PAN);
        INTENT_FILTER.addAction(NmxBleService.RESPONSE_LEAD_IN_TILT);
        INTENT_FILTER.addAction(NmxBleService.RESPONSE_LEAD_OUT_TILT);
        INTENT_FILTER.addAction(NmxBleService.RESPONSE_ACCELERATION_TILT);
        INTENT_FILTER.addAction(NmxBleService.RESPONSE_DECELERATION_TILT);
        INTENT_FILTER.addAction(NmxBleService.RESPONSE_TRAVEL_SHOTS_TRAVEL_TIME_TILT);
        INTENT_FILTER.addAction(NmxBleService.FAILURE_MOTOR_RAMPING_SLIDE);
        INTENT_FILTER.addAction(NmxBleService.FAILURE_MOTOR_RAMPING_PAN);
        INTENT_FILTER.addAction(NmxBleService.FAILURE_MOTOR_RAMPING_TILT);
        return INTENT_FILTER;
    }

    @Override
    public void onStop(){
        super.onStop();
        // Balances the registration in onStart. Android throws IllegalArgumentException when
        // unregistering a receiver that is not registered, so the two calls must stay paired.
        getActivity().unregisterReceiver(_getMotorRampingReceiver);
    }

    /**
     * Applies a percentage with integer arithmetic, multiplying first so small factors keep
     * precision. The result truncates toward zero, e.g. 33 * 50 / 100 = 16. At percent 100, the
     * product fits in an int only for factors up to about 21 million.
     */
    private int normalize(int factor, int percent){
        return (factor * percent) / 100;
    }

    private int getLeadInOut(SeekBar bottom, int total){
        // Lead-in or lead-out is the given bar's progress taken as a percentage of total.
        return normalize(total, bottom.getProgress());
    }

    /**
     * Returns the share of total not claimed by the two bars. While neither bar exceeds 100, the
     * pair listener keeps start plus end at most 100, so the percentage stays within 0 to 100.
     * Example: start 10, end 20 and total 50 give 50 * 70 / 100 = 35.
     */
    private int getAccelerationDeceleration(SeekBar start, SeekBar end, int total){
        //noinspection MagicNumber
        return normalize(total, 100 - end.getProgress() - start.getProgress());
    }

    /**
     * Inflates the layout, wires the two buttons, finds the twelve bars and gives each pair
     * mirrored listeners. Line drawing and preference loading wait for the first layout pass, when
     * sizes and thumb bounds are known.
     */
    @SuppressWarnings({"OverlyLongMethod", "MagicNumber"})
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        final View VIEW = inflater.inflate(R.layout.fragment_motor_ramping, container, false);
        VIEW.findViewById(R.id.motor_ramping_plan_move).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(@NonNull View v){
                // Navigation to move planning is handled by the main activity.
                getMainActivity().goToPlanMove();
            }
        });
        // Converts bar positions into shot counts for all three axes and sends them in one call.
        // For each axis, travel time is what remains of the full length after lead-in and
        // lead-out, with the odd remainder added back so the three parts still sum to the total.
        // Example: half 50, odd, acceleration start 10 and deceleration end 10 give lead-in 5,
        // lead-out 5 and travel 100 - 5 - 5 + 1 = 91, which restores 101.
        VIEW.findViewById(R.id.motor_ramping_next).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(@NonNull View v){
                // Recomputed from the bars at click time, since the user may have moved them after
                // calculateSlide ran.
                _leadInSlide = getLeadInOut(_accelerationStartSlide, _halfSlide);
                _leadOutSlide = getLeadInOut(_decelerationEndSlide, _halfSlide);
                _accelerationSlide = getAccelerationDeceleration(_accelerationStartSlide, _accelerationEndSlide, _halfSlide);
                _decelerationSlide = getAccelerationDeceleration(_decelerationStartSlide, _decelerationEndSlide, _halfSlide);
                _travelShotsTravelTimeSlide = (_halfSlide * 2) - _leadInSlide - _leadOutSlide + (_oddSlide ? 1 : 0);

                _leadInPan = getLeadInOut(_accelerationStartPan, _halfPan);
                _leadOutPan = getLeadInOut(_decelerationEndPan, _halfPan);
                _accelerationPan = getAccelerationDeceleration(_accelerationStartPan, _accelerationEndPan, _halfPan);
                _decelerationPan = getAccelerationDeceleration(_decelerationStartPan, _decelerationEndPan, _halfPan);
                _travelShotsTravelTimePan = (_halfPan * 2) - _leadInPan - _leadOutPan + (_oddPan ? 1 : 0);

                _leadInTilt = getLeadInOut(_accelerationStartTilt, _halfTilt);
                _leadOutTilt = getLeadInOut(_decelerationEndTilt, _halfTilt);
                _accelerationTilt = getAccelerationDeceleration(_accelerationStartTilt, _accelerationEndTilt, _halfTilt);
                _decelerationTilt = getAccelerationDeceleration(_decelerationStartTilt, _decelerationEndTilt, _halfTilt);
                _travelShotsTravelTimeTilt = (_halfTilt * 2) - _leadInTilt - _leadOutTilt + (_oddTilt ? 1 : 0);

                // Arguments go slide, then pan, then tilt; within each axis the order is lead-in,
                // lead-out, acceleration, deceleration, travel time.
                _service.motorRamping(_leadInSlide, _leadOutSlide, _accelerationSlide, _decelerationSlide, _travelShotsTravelTimeSlide,
                        _leadInPan, _leadOutPan, _accelerationPan, _decelerationPan, _travelShotsTravelTimePan,
                        _leadInTilt, _leadOutTilt, _accelerationTilt, _decelerationTilt, _travelShotsTravelTimeTilt);

                // Saves the bar positions rather than the computed counts, so
                // loadPercentagesFromPreferences can put the bars back. The keys reuse the
                // response action names with the same bar mapping the loader reads, and apply
                // writes in the background.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                        .putInt(NmxBleService.RESPONSE_LEAD_IN_SLIDE, _accelerationStartSlide.getProgress())
                        .putInt(NmxBleService.RESPONSE_LEAD_IN_PAN, _accelerationStartPan.getProgress())
                        .putInt(NmxBleService.RESPONSE_LEAD_IN_TILT, _accelerationStartTilt.getProgress())
                        .putInt(NmxBleService.RESPONSE_LEAD_OUT_SLIDE, _decelerationEndSlide.getProgress())
                        .putInt(NmxBleService.RESPONSE_LEAD_OUT_PAN, _decelerationEndPan.getProgress())
                        .putInt(NmxBleService.RESPONSE_LEAD_OUT_TILT, _decelerationEndTilt.getProgress())
                        .putInt(NmxBleService.RESPONSE_ACCELERATION_SLIDE, _accelerationEndSlide.getProgress())
                        .putInt(NmxBleService.RESPONSE_ACCELERATION_PAN, _accelerationEndPan.getProgress())
                        .putInt(NmxBleService.RESPONSE_ACCELERATION_TILT, _accelerationEndTilt.getProgress())
                        .putInt(NmxBleService.RESPONSE_DECELERATION_SLIDE, _decelerationStartSlide.getProgress())
                        .putInt(NmxBleService.RESPONSE_DECELERATION_PAN, _decelerationStartPan.getProgress())
                        .putInt(NmxBleService.RESPONSE_DECELERATION_TILT, _decelerationStartTilt.getProgress())
                        .apply();
            }
        });

            final DrawLinearLayout LINE_SLIDE = (DrawLinearLayout)VIEW.findViewById(R.id.line_slide);
            final DrawRelativeLayout ACCELERATION_LINE_SLIDE = (DrawRelativeLayout)LINE_SLIDE.findViewById(R.id.line_acceleration_slide);
            final DrawRelativeLayout DECELERATION_LINE_SLIDE = (DrawRelativeLayout)LINE_SLIDE.findViewById(R.id.line_deceleration_slide);

            _accelerationStartSlide = (SeekBar)ACCELERATION_LINE_SLIDE.findViewById(R.id.acceleration_start_slide);
            _accelerationEndSlide = (SeekBar)ACCELERATION_LINE_SLIDE.findViewById(R.id.acceleration_end_slide);
            _decelerationStartSlide = (SeekBar)DECELERATION_LINE_SLIDE.findViewById(R.id.deceleration_start_slide);
            _decelerationEndSlide = (SeekBar)DECELERATION_LINE_SLIDE.findViewById(R.id.deceleration_end_slide);

            // The end bars are rotated before the listeners below are built, because each listener
            // reads its partner's rotation once, in its constructor.
            _accelerationEndSlide.setRotation(180);
            _decelerationEndSlide.setRotation(180);

            // Each pair gets two listeners that point at each other. The true flag goes to
            // acceleration start and deceleration end, the bars that feed lead-in and lead-out.
            _accelerationStartSlide.setOnSeekBarChangeListener(new ReverseSeekBarChangeListener(_accelerationEndSlide, ACCELERATION_LINE_SLIDE, true));
            _accelerationEndSlide.setOnSeekBarChangeListener(new ReverseSeekBarChangeListener(_accelerationStartSlide, ACCELERATION_LINE_SLIDE, false));
            _decelerationStartSlide.setOnSeekBarChangeListener(new ReverseSeekBarChangeListener(_decelerationEndSlide, DECELERATION_LINE_SLIDE, false));
            _decelerationEndSlide.setOnSeekBarChangeListener(new ReverseSeekBarChangeListener(_decelerationStartSlide, DECELERATION_LINE_SLIDE, true));

            // Pan repeats the slide wiring with its own views.
            final DrawLinearLayout LINE_PAN = (DrawLinearLayout)VIEW.findViewById(R.id.line_pan);
            final DrawRelativeLayout ACCELERATION_LINE_PAN = (DrawRelativeLayout)LINE_PAN.findViewById(R.id.line_acceleration_pan);
            final DrawRelativeLayout DECELERATION_LINE_PAN = (DrawRelativeLayout)LINE_PAN.findViewById(R.id.line_deceleration_pan);

            _accelerationStartPan = (SeekBar)ACCELERATION_LINE_PAN.findViewById(R.id.acceleration_start_pan);
            _accelerationEndPan = (SeekBar)ACCELERATION_LINE_PAN.findViewById(R.id.acceleration_end_pan);
            _decelerationStartPan = (SeekBar)DECELERATION_LINE_PAN.findViewById(R.id.deceleration_start_pan);
            _decelerationEndPan = (SeekBar)DECELERATION_LINE_PAN.findViewById(R.id.deceleration_end_pan);

            _accelerationEndPan.setRotation(180);
            _decelerationEndPan.setRotation(180);

            _accelerationStartPan.setOnSeekBarChangeListener(new ReverseSeekBarChangeListener(_accelerationEndPan, ACCELERATION_LINE_PAN, true));
            _accelerationEndPan.setOnSeekBarChangeListener(new ReverseSeekBarChangeListener(_accelerationStartPan, ACCELERATION_LINE_PAN, false));
            _decelerationStartPan.setOnSeekBarChangeListener(new ReverseSeekBarChangeListener(_decelerationEndPan, DECELERATION_LINE_PAN, false));
            _decelerationEndPan.setOnSeekBarChangeListener(new ReverseSeekBarChangeListener(_decelerationStartPan, DECELERATION_LINE_PAN, true));

            // Tilt repeats the slide wiring with its own views.
            final DrawLinearLayout LINE_TILT = (DrawLinearLayout)VIEW.findViewById(R.id.line_tilt);
            final DrawRelativeLayout ACCELERATION_LINE_TILT = (DrawRelativeLayout)LINE_TILT.findViewById(R.id.line_acceleration_tilt);
            final DrawRelativeLayout DECELERATION_LINE_TILT = (DrawRelativeLayout)LINE_TILT.findViewById(R.id.line_deceleration_tilt);

            _accelerationStartTilt = (SeekBar)ACCELERATION_LINE_TILT.findViewById(R.id.acceleration_start_tilt);
            _accelerationEndTilt = (SeekBar)ACCELERATION_LINE_TILT.findViewById(R.id.acceleration_end_tilt);
            _decelerationStartTilt = (SeekBar)DECELERATION_LINE_TILT.findViewById(R.id.deceleration_start_tilt);
            _decelerationEndTilt = (SeekBar)DECELERATION_LINE_TILT.findViewById(R.id.deceleration_end_tilt);

            _accelerationEndTilt.setRotation(180);
            _decelerationEndTilt.setRotation(180);

            _accelerationStartTilt.setOnSeekBarChangeListener(new ReverseSeekBarChangeListener(_accelerationEndTilt, ACCELERATION_LINE_TILT, true));
            _accelerationEndTilt.setOnSeekBarChangeListener(new ReverseSeekBarChangeListener(_accelerationStartTilt, ACCELERATION_LINE_TILT, false));
            _decelerationStartTilt.setOnSeekBarChangeListener(new ReverseSeekBarChangeListener(_decelerationEndTilt, DECELERATION_LINE_TILT, false));
            _decelerationEndTilt.setOnSeekBarChangeListener(new ReverseSeekBarChangeListener(_decelerationStartTilt, DECELERATION_LINE_TILT, true));

            // Deferred to a global layout callback because view sizes and thumb positions are not
            // settled until layout has run.
            VIEW.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
                @Override
                public void onGlobalLayout(){
                    // Changing each start bar's progress runs its pair listener, which draws that
                    // pair's connecting line now that sizes exist.
                    _accelerationStartSlide.setProgress(1);
                    _decelerationStartSlide.setProgress(1);

                    _accelerationStartPan.setProgress(1);
                    _decelerationStartPan.setProgress(1);

                    _accelerationStartTilt.setProgress(1);
                    _decelerationStartTilt.setProgress(1);

                    // The slide bars' geometry is reused for pan and tilt, so those rows line up
                    // only while their bars match the slide bars in size and position. The thick
                    // line runs at thumb height and the thin one a full bar height lower.
                    final int START_Y = _accelerationEndSlide.getThumb().getBounds().centerY();
                    // START_X mirrors the thumb centre because the acceleration end bar is rotated
                    // 180 degrees; STOP_X shifts the deceleration start thumb by one bar width.
                    final int START_X = _accelerationEndSlide.getRight() - _accelerationEndSlide.getThumb().getBounds().centerX();
                    final int STOP_X = _decelerationStartSlide.getThumb().getBounds().centerX() + _accelerationEndSlide.getWidth();

                    LINE_SLIDE.setThickPoints(START_X, START_Y, STOP_X, START_Y);
                    LINE_SLIDE.setThinPoints(START_X, START_Y + _accelerationEndSlide.getHeight(), STOP_X, START_Y + _accelerationEndSlide.getHeight());
                    LINE_SLIDE.invalidate();

                    LINE_PAN.setThickPoints(START_X, START_Y, STOP_X, START_Y);
                    LINE_PAN.setThinPoints(START_X, START_Y + _accelerationEndSlide.getHeight(), STOP_X, START_Y + _accelerationEndSlide.getHeight());
                    LINE_PAN.invalidate();

                    LINE_TILT.setThickPoints(START_X, START_Y, STOP_X, START_Y);
                    LINE_TILT.setThinPoints(START_X, START_Y + _accelerationEndSlide.getHeight(), STOP_X, START_Y + _accelerationEndSlide.getHeight());
                    LINE_TILT.invalidate();

                    // Loaded last, so the saved positions replace the placeholder progress of 1
                    // set above.
                    loadPercentagesFromPreferences();
                    // Removed after the first run; otherwise every later layout pass would reset
                    // the bars to their saved values and drop moves not yet saved.
                    VIEW.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        return VIEW;
    }

    // Keeps a pair of opposing seek bars at a combined progress of at most 100 and redraws the line joining their thumbs.
    private static class ReverseSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        /**
         * The partner bar in the same pair; the partner's listener points back at this bar.
         */
        private final SeekBar _other;
        private final DrawRelativeLayout _line;
        /**
         * Chooses which bar's y is shifted by the other bar's height when the line is drawn.
         */
        private final boolean _isBottom;
        private final boolean _isRotated;

        private ReverseSeekBarChangeListener(SeekBar other, DrawRelativeLayout line, boolean isBottom){
            _other = other;
            _line = line;
            _isBottom = isBottom;
            // Read once at construction, so the partner must already be rotated. With the wiring
            // above, this is true for the acceleration start and deceleration start listeners,
            // whose partners are the rotated end bars.
            _isRotated = 180 == _other.getRotation();
        }

        @Override
        public void onProgressChanged(@NonNull SeekBar seekBar, int progress, boolean fromUser){
            // Clamps the partner so the two sum to at most 100. Example: the partner is at 40 and
            // this bar moves to 70; since 70 > 60, the partner becomes 30. The partner's own
            // listener then finds 30 > 100 - 70 false and stops, so the two listeners do not
            // bounce.
            if(progress > (100 - _other.getProgress())){
                _other.setProgress(100 - progress);
            }
            // Thumb bounds are in each bar's own coordinates, so the x of a rotated bar is
            // mirrored across its width below.
            final Rect THIS_THUMB_BOUNDS = seekBar.getThumb().getBounds();
            final Rect OTHER_THUMB_BOUNDS = _other.getThumb().getBounds();

            final float START_X, START_Y, STOP_X, STOP_Y;

            // When the partner is rotated, this bar's x is used directly and the partner's is
            // mirrored; otherwise this bar is the rotated one and gets mirrored instead.
            if(_isRotated){
                START_X = THIS_THUMB_BOUNDS.centerX();
                STOP_X = _other.getWidth() - OTHER_THUMB_BOUNDS.centerX();
            }else{
                START_X = seekBar.getWidth() - THIS_THUMB_BOUNDS.centerX();
                STOP_X = OTHER_THUMB_BOUNDS.centerX();
            }

            // The bottom bar's y is shifted by the partner's height, placing it in the lower row
            // of the shared line layout. A top bar instead shifts the partner's y by its own
            // height.
            if(_isBottom){
                START_Y = _other.getHeight() + THIS_THUMB_BOUNDS.centerY();
                STOP_Y = OTHER_THUMB_BOUNDS.centerY();
            }else{
                START_Y = THIS_THUMB_BOUNDS.centerY();
                STOP_Y = seekBar.getHeight() + OTHER_THUMB_BOUNDS.centerY();
            }
            // Redraws the connecting line on every change, including changes made by the clamp
            // above or by setProgress calls in code.
            _line.setPoints(START_X, START_Y, STOP_X, STOP_Y);
            _line.invalidate();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar){

        }

        @Override
        public void onStopTrackingTouch(@NonNull SeekBar seekBar){

        }
    }
}
