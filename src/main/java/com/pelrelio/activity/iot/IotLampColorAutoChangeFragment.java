/*
 * Edits a set of four colours for a lamp's automatic colour change and sends the whole set to the
 * host activity off the main thread. Tapping a swatch selects it, and moving the HSV pad writes
 * hue and saturation into the selected swatch and redraws all four. A finished pad move reaches
 * setupPalette's listener, which calls applyCurrent and then applySwatches with the full array. On
 * acceptance the set also goes to host.setMatrix. On refusal only a failure toast appears and the
 * swatches keep the edited colours.
 */
package com.pelrelio.activity.iot;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelrelio.R;
import com.pelrelio.base.BaseFragment;
import com.nordaren.utils.ToastUtil;

import java.io.Serializable;

public class IotLampColorAutoChangeFragment extends BaseFragment {
    /**
     * Read from arg_data in onCreate; onQueueIdle reads its swatches field directly.
     */
    AutoChangeArgs args;
    TouchCallback host;
    AutoChangeControl control;
    /**
     * Taken from arg_is_init; when true, the next syncFromArgs clears it instead of sending.
     */
    boolean initPending = false;
    
    public static class AutoChangeArgs implements Serializable {
        public float[][] swatches;
        public AutoChangeArgs(float[][] _swatches) {
            this.swatches = _swatches;
        }
    }

    public static IotLampColorAutoChangeFragment newInstance(AutoChangeArgs args, boolean bInit) {
        IotLampColorAutoChangeFragment f = new IotLampColorAutoChangeFragment();
        Bundle b = new Bundle();
        b.putSerializable("arg_data", args);
        b.putBoolean("arg_is_init", bInit);
        f.setArguments(b);
        return f;
    }
    
    /**
     * swatchHsv holds one {hue, saturation, value} triple per swatch, and selectedIndex picks
     * which one the pad edits. bindViews must run before setup, which binds listeners to those
     * views.
     */
    private static class AutoChangeControl {
        private FrameLayout paletteContainer;
        private ImageView paletteImage;
        private ImageView pickerImage;
        private ImageView swatch0;
        private ImageView swatch1;
        private ImageView swatch2;
        private ImageView swatch3;
        /**
         * Holds swatch0..swatch3 in order, so loops and selectedIndex can address them by
         * position.
         */
        private ImageView[] swatchViews = new ImageView[4];
        
        PadController palette;
        int selectedIndex = 0;
        /**
         * Default colours, each at full saturation and value, used until setSwatches replaces the
         * array.
         */
        float[][] swatchHsv = {{288, 1, 1}, {180, 1, 1}, {90, 1, 1}, {10, 1, 1}};

        private void refreshSwatches() {
            int i;
            int color;
            ImageView view;
            
            for (i = 0; i < swatchViews.length; i++) {
                view = swatchViews[i];
                // Only the selected swatch gets the selector overlay; every other swatch has its
                // image cleared.
                if (i == selectedIndex)
                    view.setImageResource(R.drawable.iot_color_auto_change_selector);
                else
                    view.setImageDrawable(null);
            }
            
            // Bounded by both lengths, so an array with more than four entries draws only the
            // first four.
            for (i = 0; i < swatchViews.length && i < swatchHsv.length; i++) {
                // HSVToColor takes hue in 0..360 and saturation and value in 0..1.
                color = Color.HSVToColor(swatchHsv[i]);
                Drawable d = swatchViews[i].getBackground();
                d.setColorFilter(color, PorterDuff.Mode.SRC);
                swatchViews[i].setBackground(d);
            }
        }
        public void bindViews(View root) {
            paletteContainer = root.findViewById(R.id.vPaletteContainer);
            paletteImage = root.findViewById(R.id.ivPalette);
            pickerImage = root.findViewById(R.id.ivPicker);
            swatch0 = root.findViewById(R.id.ivColor0);
            swatch1 = root.findViewById(R.id.ivColor1);
            swatch2 = root.findViewById(R.id.ivColor2);
            swatch3 = root.findViewById(R.id.ivColor3);
            swatchViews[0] = swatch0;
            swatchViews[1] = swatch1;
            swatchViews[2] = swatch2;
            swatchViews[3] = swatch3;
        }
        
        public void setup(float[] hsv, final PadController.OnPadChangeListener listener) {
            selectedIndex = 0;
            
            palette = new PadController();
            palette.bind(paletteContainer, paletteImage, pickerImage, new PadController.OnPadChangeListener() {
                @Override
                public void onPadChanged(float[] hsv, boolean changed) {
                    if (hsv != null && hsv.length >= 3) {
                        // Only hue and saturation are copied, so each swatch keeps its own value
                        // component.
                        swatchHsv[selectedIndex][0] = hsv[0];
                        swatchHsv[selectedIndex][1] = hsv[1];
                        refreshSwatches();

                        // Only a finished pad change is forwarded; moves along the way just
                        // redraw.
                        if (changed)
                            listener.onPadChanged(hsv, changed);
                    }
                }
            });
            
            for (int i = 0; i < swatchViews.length; i++) {
                // A per-iteration final copy, so each click listener keeps its own index.
                final int swatchIndex = i;
                swatchViews[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Selecting a swatch only redraws; nothing is sent to the host.
                        selectedIndex = swatchIndex;
                        refreshSwatches();
                    }
                });
            }
            
            // Redraws once more 10 ms after setup, posted to the palette container's thread.
            paletteContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshSwatches();
                }
            }, 10);
        }
        
        /**
         * Null or fewer than four entries are ignored and the current colours kept. The array is
         * stored by reference, so later pad edits write into the caller's array.
         */
        public void setSwatches(float[][] swatches) {
            if (swatches != null && swatches.length >= 4) {
                swatchHsv = swatches;
                refreshSwatches();
            }
        }
        
        public float[][] getSwatches() {
            return swatchHsv;
        }
    }


    /**
     * onPreExecute shows loading and doInBackground calls acceptMatrix off the main thread.
     * onPostExecute stores the set and calls setMatrix on success, or shows a failure toast;
     * finally always dismisses loading.
     */
    public void applySwatches(final float[][] swatches) {
        new AsyncTask<Void, Void, Void>() {
            boolean success = false;
            protected Void work(Void... voids) {
                // A null or short array skips the host call, so success stays false and the
                // failure toast is shown.
                if (swatches != null && swatches.length >= 4)
                    success = host.acceptMatrix(swatches);
                return null;
            }
            protected void finish(Void aVoid) {
                try {
                    if (success) {
                        control.setSwatches(swatches);
                        host.setMatrix(swatches);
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
                applySwatches(control.getSwatches());
            }
        }
    }
    
    public void applyCurrent() {
        applySwatches(control.getSwatches());
    }

    @Override
    protected void onQueueIdle() {
        View root = getView();

        control = new AutoChangeControl();
        control.bindViews(root);
        // Must follow bindViews, since setup attaches the pad and click listeners to the bound
        // views.
        setupPalette();
        // Shares args.swatches by reference when it has at least four entries, so later edits
        // change that array too.
        control.setSwatches(args.swatches);

        // With the init flag set this only clears the flag, so opening the fragment does not send
        // the initial set.
        syncFromArgs();
    }

    public void setupPalette() {
        // The listener ignores the pad's values and re-sends all four swatches from the control.
        control.setup(null, new PadController.OnPadChangeListener() {
            @Override
            public void onPadChanged(float[] hsv, boolean changed) {
                applyCurrent();
            }
        });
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
            args = (AutoChangeArgs)b.getSerializable("arg_data");
            initPending = b.getBoolean("arg_is_init", false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.iot_lamp_color_auto_change, container, false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Becoming visible again re-sends the current swatches through syncFromArgs.
        if (!hidden) {
            syncFromArgs();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
