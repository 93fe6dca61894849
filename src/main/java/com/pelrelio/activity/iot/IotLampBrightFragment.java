/*
 * Lets the user set a lamp's brightness and colour temperature, sends each finished change to the
 * host activity off the main thread, and puts the controls back to the last accepted pair when the
 * host refuses it. onCreate reads the arguments, and onQueueIdle builds a BrightnessControl, binds
 * it to the inflated view, loads the argument values into it and records what it then shows as the
 * accepted pair. A finished slider or seek-bar drag calls DoneListener.onDone, which runs
 * applyCurrent and then applyBrightness. The initPending flag lets the first syncFromArgs after
 * creation skip sending.
 */
package com.pelrelio.activity.iot;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import android.animation.ArgbEvaluator;
import com.pelrelio.R;
import com.pelrelio.base.BaseFragment;
import com.pelrelio.myview.gradient.GradientDrawableFactory;
import com.nordaren.utils.ToastUtil;

import java.io.Serializable;

public class IotLampBrightFragment extends BaseFragment {
    /**
     * Read from the arg_data key in onCreate; when it is null, syncFromArgs does nothing.
     */
    BrightnessArgs args;
    /**
     * Cast from the activity in onAttach; stays null if the activity is not a TouchCallback.
     */
    TouchCallback host;
    BrightnessControl control;
    /**
     * Taken from arg_is_init; when true, the next syncFromArgs clears it instead of sending.
     */
    boolean initPending = false;
    /**
     * Last temperature and brightness the host accepted; applyBrightness restores the controls to
     * this pair after a refusal.
     */
    int acceptedTemp;
    int acceptedBright;

    public static class BrightnessArgs implements Serializable {
        public int brightness;
        public int colorTemp;
        public BrightnessArgs(int _bright, int _color) {
            this.brightness = _bright;
            this.colorTemp = _color;
        }
    }

    /**
     * Stores args under arg_data and the flag under arg_is_init, the keys onCreate reads back.
     */
    public static IotLampBrightFragment newInstance(BrightnessArgs args, boolean bInit) {
        IotLampBrightFragment f = new IotLampBrightFragment();
        Bundle b = new Bundle();
        b.putSerializable("arg_data", args);
        b.putBoolean("arg_is_init", bInit);
        f.setArguments(b);
        return f;
    }

    /**
     * Call order matters: bindViews, then setup, then setValues, because refreshView uses slider,
     * which only setup creates.
     */
    private static class BrightnessControl {
        private ImageView lampView;
        private ImageView haloView;
        private LinearLayout tempContainer;
        private ImageView tempImage;
        private ImageView tempPicker;
        private SeekBar brightSeekBar;
        /**
         * Starts in dp and becomes pixels when bindViews multiplies it by the display density.
         */
        float haloRadius = 150.f;
        /**
         * Top of the seek bar's range and the divisor that maps brightness to a 0..255 level for
         * the halo.
         */
        final float maxBright = 80;

        int brightness = 0;
        int colorTemp = 6500;
        float minTemp = 2000;
        float maxTemp = 8000;
        
        /**
         * Clamps to 0..1 for the slider; for example, 5000 gives (5000-2000)/6000 = 0.5.
         */
        private float tempFraction(int temp) {
            if (temp < minTemp)
                return 0;
            if (temp < maxTemp)
                return (temp-minTemp)/(maxTemp-minTemp);
            return 1;
        }
        
        int warmColor = 0;
        int coolColor = 0;

        DoneListener listener;
        SliderController slider;
        
        // Blends warm -> white -> cool across the temperature range
        private int colorForTemp(int temp) {
            // The midpoint is 5000 and each half spans 3000. So 3500 mixes warm and white at 0.5,
            // and 6500 mixes white and cool at 0.5.
            float fMinTemp = minTemp;
            float fMaxTemp = maxTemp;
            float fMiddle = (fMinTemp + fMaxTemp) / 2;
            float fRange = (fMaxTemp - fMinTemp) / 2;
            
            ArgbEvaluator evaluator = new ArgbEvaluator();
            
            if (temp < fMinTemp)
                return warmColor;
            if (temp < fMiddle)
                return (Integer) evaluator.evaluate((temp-fMinTemp)/fRange, (Integer) warmColor, (Integer) Color.WHITE);
            if (temp < fMaxTemp)
                return (Integer) evaluator.evaluate((temp-fMiddle)/fRange, (Integer) Color.WHITE, (Integer) coolColor);
            return coolColor;
        }

        public void refreshView() {
            Drawable d;
            // 255*brightness is an int divided by the float maxBright. So brightness 40 gives
            // 127.5, cast down to 127, and 0..80 spans 0..255.
            int lightSize = (int)(255*brightness/maxBright);

            d = GradientDrawableFactory.createRadialDrawable(haloRadius, lightSize);
            haloView.setImageDrawable(d);
            
            int color = colorForTemp(colorTemp);
            Drawable lamp = lampView.getBackground();
            // SRC mode makes the filter colour replace the drawable's own colour.
            lamp.setColorFilter(color, PorterDuff.Mode.SRC);
            lampView.setBackground(lamp);
            
            // Puts both inputs back in line with the stored values, so a rollback or a setValues
            // call also moves the slider and the seek bar.
            slider.setProgress(tempFraction(colorTemp));
            brightSeekBar.setProgress(brightness);
        }
        
        /**
         * Replaces both values and redraws; this needs setup to have run first.
         */
        public void setValues(int temp, int bright) {
            colorTemp = temp;
            brightness = bright;

            refreshView();
        }
        
        public void bindViews(View root) {
            lampView = root.findViewById(R.id.vLamp);
            haloView = root.findViewById(R.id.vHalo);
            tempContainer = root.findViewById(R.id.vTempContainer);
            tempImage = root.findViewById(R.id.ivTempImage);
            tempPicker = root.findViewById(R.id.ivTempPicker);
            brightSeekBar = root.findViewById(R.id.vSeekBright);
            
            Resources res = root.getResources();
            float fDPI = res.getDisplayMetrics().density;
            // Scales once per instance; a second call would scale the radius again.
            haloRadius *= fDPI;
        }
        
        /**
         * The brightness passed here is overwritten by any later setValues.
         */
        public void setup(int brightness, DoneListener listener) {
            this.brightness = brightness;
            this.listener =listener;
            
            // The range 0..80 matches maxBright, so seek-bar progress is the brightness value
            // itself.
            brightSeekBar.setMax((int)maxBright);
            
            warmColor = Color.parseColor("#ffc987");
            coolColor = Color.parseColor("#cfdaff");
            
            slider = new SliderController();
            slider.bind(tempContainer, tempImage, tempPicker, new SliderController.OnValueChangeListener() {
                @Override
                public void onValueChanged(float val, boolean changed) {
                    // Maps the slider position back to a temperature; 0.5 gives 0.5*6000+2000 =
                    // 5000.
                    colorTemp = (int)(val*(maxTemp-minTemp)+minTemp);
                    refreshView();
                    // Only a finished change sends to the host; moves along the way just redraw.
                    if (changed) {
                        BrightnessControl.this.listener.onDone();
                    }
                }
            });
            int[] colors = {warmColor, Color.WHITE, coolColor};
            slider.setGradientColors(colors);
            
            brightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Ignoring changes not made by the user keeps refreshView's own setProgress
                    // call from feeding back in here.
                    if (fromUser) {
                        BrightnessControl.this.brightness = progress;
                        refreshView();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Sends once per drag, when the touch ends.
                    BrightnessControl.this.listener.onDone();
                }
            });

            // Redraws once more 50 ms after setup, posted to the lamp view's thread.
            lampView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshView();
                }
            }, 50);
        }
        
        public int getTemp() {
            return colorTemp;
        }
        
        public int getBright() {
            return brightness;
        }
    }

    /**
     * onPreExecute shows loading and doInBackground calls acceptPoint off the main thread.
     * onPostExecute then either records the pair, sets the controls and calls setPoint, or
     * restores the last accepted pair.
     */
    public void applyBrightness(final int temp, final int bright) {
        new AsyncTask<Void, Void, Void>() {
            // Written in doInBackground and read in onPostExecute; AsyncTask runs these in that
            // order.
            boolean success = false;
            // work and finish are plain helpers; the overridden doInBackground and onPostExecute
            // delegate to them.
            protected Void work(Void... voids) {
                success = host.acceptPoint(temp, bright);
                return null;
            }
            protected void finish(Void aVoid) {
                try {
                    if (success) {
                        acceptedTemp = temp;
                        acceptedBright = bright;
                        control.setValues(temp, bright);
                        host.setPoint(temp, bright);
                        ToastUtil.show(activity, R.string.iot_set_success);
                    } else {
                        // Refused: the controls go back to the last accepted pair, undoing the
                        // user's drag.
                        control.setValues(acceptedTemp, acceptedBright);
                        ToastUtil.show(activity, R.string.iot_set_fail);
                    }
                } catch (Exception e) {
                    // Any exception here is printed and swallowed, and finally still dismisses the
                    // loading indicator.
                    e.printStackTrace();
                } finally {
                    activity.dismissLoading();
                }
            }
            @Override
            protected Void doInBackground(Void... params) {
                return work(params);
            }
            protected void onPostExecute(Void aVoid) {
                finish(aVoid);
            }
            @Override
            protected void onPreExecute() {
                activity.showLoading();
            }
        }.execute();
    }

    /**
     * Runs from onQueueIdle and whenever the fragment is shown again. It needs control, which
     * onQueueIdle creates.
     */
    public void syncFromArgs() {
        if (args != null) {
            if (initPending)
                initPending = false;
            else {
                // Re-sends whatever the controls currently show.
                applyBrightness(control.getTemp(), control.getBright());
            }
        }
    }
    
    public void applyCurrent() {
        applyBrightness(control.getTemp(), control.getBright());
    }
    
    @Override
    protected void onQueueIdle() {
        View root = getView();

        // A new control each time, so its haloRadius is scaled exactly once.
        control = new BrightnessControl();
        control.bindViews(root);

        // The 50 passed here is replaced by the setValues call below.
        control.setup(50, new DoneListener() {
            @Override
            public void onDone() {
                applyCurrent();
            }
        });

        control.setValues(args.brightness, args.colorTemp);
        // Seeds the rollback pair before anything is sent, so an early refusal restores the
        // initial state.
        acceptedTemp = control.getTemp();
        acceptedBright = control.getBright();

        // With the init flag set this only clears the flag, so opening the fragment does not send
        // the initial values.
        syncFromArgs();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            host = (TouchCallback)activity;
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Bundle b = getArguments();
            args = (BrightnessArgs)b.getSerializable("arg_data");
            // Defaults to false when the key is absent, so the first sync does send.
            initPending = b.getBoolean("arg_is_init", false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.iot_lamp_bright_control, container, false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Becoming visible again re-sends the current values through syncFromArgs.
        if (!hidden) {
            syncFromArgs();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
