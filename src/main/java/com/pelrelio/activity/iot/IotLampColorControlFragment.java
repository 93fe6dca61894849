/*
 * Edits one lamp colour in HSV form: a pad sets hue and saturation, and two sliders set saturation
 * and value. A finished change on any of the three calls DoneListener.onDone, which runs
 * applyCurrent and applyHsv to send the array to the host activity off the main thread. On
 * acceptance the array goes back into the panel and to host.setValues; on refusal only a failure
 * toast appears. All three controls edit the panel's hsv array in place, and initPending lets the
 * first syncFromArgs skip sending.
 */
package com.pelrelio.activity.iot;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelrelio.R;
import com.pelrelio.base.BaseFragment;
import com.nordaren.utils.ToastUtil;

import java.io.Serializable;

public class IotLampColorControlFragment extends BaseFragment {
    /**
     * Read from arg_data in onCreate; onQueueIdle reads its hsv field directly.
     */
    ColorControlArgs args;
    TouchCallback host;
    ColorControlPanel control;
    /**
     * Taken from arg_is_init; when true, the next syncFromArgs clears it instead of sending.
     */
    boolean initPending = false;
    
    public static class ColorControlArgs implements Serializable {
        public float[] hsv;
        public ColorControlArgs(float[] _hsv) {
            hsv = _hsv;
        }
    }

    public static IotLampColorControlFragment newInstance(ColorControlArgs args, boolean bInit) {
        IotLampColorControlFragment f = new IotLampColorControlFragment();
        Bundle b = new Bundle();
        b.putSerializable("arg_data", args);
        b.putBoolean("arg_is_init", bInit);
        f.setArguments(b);
        return f;
    }
    
    /**
     * Call order matters: bindViews, then setup, then setHsv, because refreshColor uses the pad
     * and sliders that setup creates.
     */
    private static class ColorControlPanel {
        private FrameLayout paletteContainer;
        private ImageView paletteImage;
        private ImageView pickerImage;
        private LinearLayout saturationContainer;
        private ImageView saturationImage;
        private ImageView saturationPicker;
        private LinearLayout brightnessContainer;
        private ImageView brightnessImage;
        private ImageView brightnessPicker;
        
        PadController palette;
        SliderController saturationSlider;
        SliderController brightnessSlider;

        /**
         * {hue, saturation, value}, held by reference, so the controls' edits change whichever
         * array was last passed in.
         */
        float[] hsv;
        DoneListener listener;
        
        private void refreshColor() {
            if (hsv != null && hsv.length >= 3) {
                palette.setPosition(hsv);

                // The hue at full saturation and value is the starting colour of both slider
                // gradients.
                int color = Color.HSVToColor(new float[] { hsv[0], 1, 1 });
                saturationSlider.setGradientColors(new int[] {
                        color,
                        Color.WHITE });
                // Inverted so the pure-hue end is 0; for example, saturation 0.25 gives progress
                // 0.75 toward white.
                saturationSlider.setProgress(1 - hsv[1]);

                brightnessSlider.setGradientColors(new int[] {
                        color,
                        Color.BLACK });
                // Value 1 gives progress 0 at the colour end, and value 0 gives progress 1 at the
                // black end.
                brightnessSlider.setProgress(1 - hsv[2]);
            }
        }

        public void bindViews(View root) {
            paletteContainer = root.findViewById(R.id.vPaletteContainer);
            paletteImage = root.findViewById(R.id.ivPalette);
            pickerImage = root.findViewById(R.id.ivPicker);
            saturationContainer = root.findViewById(R.id.vSaturationContainer);
            saturationImage = root.findViewById(R.id.ivSaturationImage);
            saturationPicker = root.findViewById(R.id.ivSaturationPicker);
            brightnessContainer = root.findViewById(R.id.vBrightnessContainer);
            brightnessImage = root.findViewById(R.id.ivBrightnessImage);
            brightnessPicker = root.findViewById(R.id.ivBrightnessPicker);
        }

        public ColorControlPanel() {
        }
        
        /**
         * Null or short arrays are ignored and the current colour kept; otherwise the array is
         * kept by reference.
         */
        public void setHsv(float[] _hsv) {
            if (_hsv != null && _hsv.length >= 3) {
                hsv = _hsv;

                refreshColor();
            }
        }
        
        public void setup(float[] _hsv, DoneListener _listener) {
            hsv = _hsv;
            listener = _listener;
            // With no usable array the panel starts at hue 288 with full saturation and value.
            if (hsv == null || hsv.length < 3) {
                hsv = new float[] { 288, 1, 1 };
            }

            palette = new PadController();
            saturationSlider = new SliderController();
            brightnessSlider = new SliderController();
            
            palette.bind(paletteContainer, paletteImage, pickerImage, new PadController.OnPadChangeListener() {
                @Override
                public void onPadChanged(float[] sv, boolean final_) {
                    if (sv != null && sv.length >= 3) {
                        // Only hue and saturation come from the pad; the value set by the
                        // brightness slider is kept.
                        hsv[0] = sv[0];
                        hsv[1] = sv[1];

                        refreshColor();

                        // Only a finished change sends; moves along the way just redraw.
                        if (final_)
                            listener.onDone();
                    }
                }
            });

            saturationSlider.bind(saturationContainer, saturationImage, saturationPicker, new SliderController.OnValueChangeListener() {
                @Override
                public void onValueChanged(float val, boolean final_) {
                    // Undoes the inversion; for example, slider 0.3 gives saturation 0.7.
                    hsv[1] = 1 - val;
                    refreshColor();
                    if (final_) {
                        listener.onDone();
                    }
                }
            });
            brightnessSlider.bind(brightnessContainer, brightnessImage, brightnessPicker, new SliderController.OnValueChangeListener() {
                @Override
                public void onValueChanged(float val, boolean final_) {
                    // Same inversion for value: slider 0 gives full value, and slider 1 gives 0.
                    hsv[2] = 1 - val;
                    refreshColor();
                    if (final_) {
                        listener.onDone();
                    }
                }
            });
            
            // Redraws once more 10 ms after setup, posted to the palette container's thread.
            paletteContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshColor();
                }
            }, 10);
        }
        
        public float[] getHsv() {
            return hsv;
        }
    }
    
    public void setupCallbacks() {
        // Passing null starts the panel at the default colour until setHsv supplies the argument
        // colour.
        control.setup(null, new DoneListener() {
            @Override
            public void onDone() {
                applyCurrent();
            }
        });
    }

    /**
     * onPreExecute shows loading and doInBackground calls acceptValues off the main thread.
     * onPostExecute stores the array and calls setValues on success, or shows a failure toast;
     * finally always dismisses loading.
     */
    public void applyHsv(final float[] hsv) {
        new AsyncTask<Void, Void, Void>() {
            // Written in doInBackground and read in onPostExecute; AsyncTask runs these in that
            // order.
            boolean success;
            protected Void work(Void... voids) {
                success = host.acceptValues(hsv);
                return null;
            }
            protected void finish(Void aVoid) {
                try {
                    if (success) {
                        control.setHsv(hsv);
                        host.setValues(hsv);
                        ToastUtil.show(activity, R.string.iot_set_success);
                    } else
                        ToastUtil.show(activity, R.string.iot_set_fail);
                } catch (Exception e) {
                    // Any exception here is printed and swallowed, and finally still dismisses
                    // loading.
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
                applyHsv(control.getHsv());
            }
        }
    }
    
    public void applyCurrent() {
        applyHsv(control.getHsv());
    }

    @Override
    protected void onQueueIdle() {
        View root = getView();

        control = new ColorControlPanel();
        control.bindViews(root);
        // Must come before setHsv, because refreshColor needs the pad and sliders that setup
        // creates.
        setupCallbacks();
        // When args.hsv is null or short, the default colour from setup stays.
        control.setHsv(args.hsv);

        // With the init flag set this only clears the flag, so opening the fragment does not send
        // the initial colour.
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
            args = (ColorControlArgs)b.getSerializable("arg_data");
            initPending = b.getBoolean("arg_is_init", false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.iot_lamp_color_control, container, false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Becoming visible again re-sends the current colour through syncFromArgs.
        if (!hidden) {
            syncFromArgs();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
