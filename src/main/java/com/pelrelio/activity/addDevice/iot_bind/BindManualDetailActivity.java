/*
 * Shows a read-only list of manual binding instructions for an IoT device. onCreate reads
 * IotModeParams from the launching intent's extras and picks a summary text. It then builds an
 * ordered list of BindStep records from string and drawable resources and hands that list to
 * StepAdapter, which renders one inflated row per step in a vertical RecyclerView. DetailViews
 * holds the looked-up views so that onCreate and initListeners share them; initListeners only
 * wires the back button to close the screen.
 */
package com.pelrelio.activity.addDevice.iot_bind;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.action.request.IotModeParams;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.myview.AutoFitTextView;

import java.util.ArrayList;
import java.util.List;

public class BindManualDetailActivity extends BaseActivity {

    DetailViews views;
    IotModeParams config;

    /**
     * Dereferences views, so this relies on onCreate having assigned views first; otherwise the
     * leftButton access throws a NullPointerException.
     */
    @Override
    protected void initListeners() {
        views.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iot_bind_manual_detail);
        // Views are looked up from the decor view, so this must come after setContentView; before
        // it, the lookups find nothing and return null.
        views = new DetailViews(getWindow().getDecorView());
        config = new IotModeParams();
        config.fromBundle(getIntent().getExtras());

        views.titleText.setText(R.string.iot_bind_manual_title);

        // Mode 0 selects the smart-config summary and three steps below; any other mode value
        // selects the AP summary and four steps.
        if(config.mode == 0) {
            views.sumText.setText(R.string.iot_smart_bind_sum);
        } else {
            views.sumText.setText(R.string.iot_ap_bind_sum);
        }


        // Both branches build the same first three steps; only a non-zero mode appends a fourth,
        // which reuses the step-2 image. Each index is set by hand and shown in the row label, so
        // it has to match the step's position in the list.
        BindStep step1, step2, step3, step4;
        Resources resources = getResources();
        List<BindStep> steps = new ArrayList<>();
        if(config.mode == 0) {

            step1 = new BindStep();
            step1.index = 1;
            step1.text = resources.getString(R.string.iot_bind_step1);
            step1.imageRes = R.drawable.iot_bind_manual_step1;
            steps.add(step1);


            step2 = new BindStep();
            step2.index = 2;
            step2.text = resources.getString(R.string.iot_bind_step2);
            step2.imageRes = R.drawable.iot_bind_manual_step2;
            steps.add(step2);

            step3 = new BindStep();
            step3.index = 3;
            step3.text = resources.getString(R.string.iot_smart_bind_step3);
            step3.imageRes = R.drawable.iot_bind_manual_step3;
            steps.add(step3);

        } else {
            step1 = new BindStep();
            step1.index = 1;
            step1.text = resources.getString(R.string.iot_bind_step1);
            step1.imageRes = R.drawable.iot_bind_manual_step1;
            steps.add(step1);


            step2 = new BindStep();
            step2.index = 2;
            step2.text = resources.getString(R.string.iot_bind_step2);
            step2.imageRes = R.drawable.iot_bind_manual_step2;
            steps.add(step2);

            step3 = new BindStep();
            step3.index = 3;
            step3.text = resources.getString(R.string.iot_smart_bind_step3);
            step3.imageRes = R.drawable.iot_bind_manual_step3;
            steps.add(step3);

            step4 = new BindStep();
            step4.index = 4;
            step4.text = resources.getString(R.string.iot_ap_bind_step4);
            step4.imageRes = R.drawable.iot_bind_manual_step2;
            steps.add(step4);

        }


        // The list is complete before the adapter is set, so rows appear top to bottom in
        // insertion order.
        views.stepsView.setLayoutManager(new LinearLayoutManager(getActivityContext()));
        StepAdapter adapter = new StepAdapter(getActivityContext(), steps);
        views.stepsView.setAdapter(adapter);
        views.stepsView.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * Record for one instruction row: index is the number shown after the step label, text is the
     * instruction, and imageRes is a drawable resource id.
     */
    private static class BindStep {
        int index;
        String text;
        int imageRes;
    }

    /**
     * Caches the child views of one inflated step row so that binding does not repeat findViewById
     * for each row.
     */
    private static class StepItemViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout itemLayout;
        private TextView stepNumText;
        private TextView stepText;
        private ImageView stepImage;
        public StepItemViewHolder(View component) {
            super(component);
            itemLayout = (LinearLayout) component.findViewById(R.id.vItemAll);
            stepNumText = (TextView) component.findViewById(R.id.vStepNum);
            stepText = (TextView) component.findViewById(R.id.vText);
            stepImage = (ImageView) component.findViewById(R.id.vImg);
        }
    }

    /**
     * Declared non-static so that bindStep can call the activity's getResources. A null list is
     * replaced with an empty one, which gives zero rows instead of a NullPointerException in
     * getItemCount.
     */
    class StepAdapter extends RecyclerView.Adapter  {

        Context context;
        List<BindStep> steps;

        public StepAdapter(Context context, List<BindStep> steps) {
            this.context = context;
            this.steps = steps;
            if(this.steps == null) {
                this.steps = new ArrayList<>();
            }
        }

        @Override
        public int getItemCount() {
            return steps.size();
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder realViewHolder, int position) {
            // The cast holds because createStepHolder is the only source of holders and always
            // returns a StepItemViewHolder; viewType is ignored since every row uses one layout.
            StepItemViewHolder viewHolder = (StepItemViewHolder) realViewHolder;
            bindStep(viewHolder, position);
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createStepHolder(parent, viewType);
        }

        public StepItemViewHolder createStepHolder(ViewGroup parent, int viewType) {
            // Inflates with attachToRoot false so that the RecyclerView attaches the row itself,
            // while the parent's layout params still apply.
            return new StepItemViewHolder(LayoutInflater.from(context).inflate(R.layout.iot_bind_manual_step_item, parent, false));
        }

        public void bindStep(StepItemViewHolder holder, int position) {
            BindStep step = steps.get(position);
            Resources resources = getResources();
            // The label is the localized step string followed directly by the index with no
            // separator; for index 3 it is that string then "3".
            holder.stepNumText.setText(resources.getString(R.string.step) + String.valueOf(step.index));
            holder.stepText.setText(step.text);
            holder.stepImage.setImageResource(step.imageRes);
        }
    }







    /**
     * Looks up the header and content views once from the root view; each cast throws
     * ClassCastException if the view at that id has another type, and a missing id leaves the
     * field null.
     */
    private static class DetailViews {

        private RelativeLayout titleLayout;
        private ImageButton leftButton;
        private TextView rightText;
        private ImageView titleIcon;
        private AutoFitTextView titleText;
        private TextView sumText;
        private RecyclerView stepsView;

        public DetailViews(View contentView){
            titleLayout = (RelativeLayout)contentView.findViewById(R.id.vTitleAll);
            leftButton = (ImageButton)contentView.findViewById(R.id.vLeft);
            titleIcon = (ImageView)contentView.findViewById(R.id.vTitleIron);
            titleText = (AutoFitTextView)contentView.findViewById(R.id.vTitle);
            rightText = (TextView)contentView.findViewById(R.id.vRight);
            sumText = (TextView)contentView.findViewById(R.id.vSum);
            stepsView = (RecyclerView) contentView.findViewById(R.id.vSteps);

        }
    }

}
