/*
 * Builds the main editing toolbar of six buttons and sends their clicks to the host activity's
 * OnClickListener. The blur button first stores "Feature_Blur_BG" as false in the main preference
 * file. After wiring the buttons, the fragment announces itself through notifyCreatedListener. It
 * then resizes the buttons to fit the screen and upper-cases their direct text labels.
 */
package com.jalralin.instagramfit.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalralin.instagramfit.R;
import com.jalralin.instagramfit.data.Preferences;
import com.jalralin.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ButtonFragment extends BaseFragment {
    public static final String TAG = "ButtonFragment";

    @Override
    protected String getTAG() {
        return TAG;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null root means the layout_ attributes on the layout's root element are
        // not applied.
        View view = inflater.inflate(R.layout.fragment_btn_layout, null);
        RelativeLayout btn_position = (RelativeLayout) view.findViewById(R.id.btn_position);
        RelativeLayout btn_background = (RelativeLayout) view.findViewById(R.id.btn_background);
        RelativeLayout btn_flip = (RelativeLayout) view.findViewById(R.id.btn_flip);
        RelativeLayout btn_rotate90 = (RelativeLayout) view.findViewById(R.id.btn_rotate90);
        RelativeLayout btn_blur_bg = (RelativeLayout) view.findViewById(R.id.btn_blur_bg);
        RelativeLayout btn_emoji = (RelativeLayout) view.findViewById(R.id.btn_emoji);
        Activity activity = getActivity();

        // The blur button is made visible before adjustButtonWidth counts the visible buttons, so
        // it is always included.
        btn_blur_bg.setVisibility(View.VISIBLE);

        btn_background.setOnClickListener((OnClickListener) activity);
        btn_flip.setOnClickListener((OnClickListener) activity);
        btn_rotate90.setOnClickListener((OnClickListener) activity);
        btn_position.setOnClickListener((OnClickListener) activity);
        btn_blur_bg.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    // The flag is committed to the main preference file before the click is
                    // forwarded. A null activity skips both steps.
                    Preferences.getSharedPreferences(activity).edit()
                            .putBoolean("Feature_Blur_BG", false).commit();
                    ((OnClickListener) activity).onClick(v);
                }
            }
        });

        btn_emoji.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                ((OnClickListener) activity).onClick(v);
            }
        });

        // The listener is notified before the widths are adjusted and before the view is returned
        // to the fragment manager.
        notifyCreatedListener();

        List<View> buttonList = new ArrayList<View>();
        buttonList.addAll(Arrays.asList(btn_position, btn_blur_bg, btn_background, btn_flip, btn_rotate90, btn_emoji));
        adjustButtonWidth(buttonList);
        upperButtonText(buttonList, activity);
        return view;
    }

    /**
     * Example: a 1080px screen with a 200px default width gives 1080/200 = 5 by integer division,
     * plus 0.5, so 5.5. Six visible buttons are at least 5.5, so each gets (int)(1080/5.5) = 196px
     * and five and a half buttons span the screen. With four visible buttons the defaults are
     * kept. Every button in the list is resized, including hidden ones, and each must have
     * LinearLayout params.
     */
    private void adjustButtonWidth(List<View> buttonList) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int visibleButtonNumber = 0;
        for (View btn : buttonList) {
            if (btn.getVisibility() == View.VISIBLE) {
                visibleButtonNumber ++ ;
            }
        }

        int defaultBtnWidth = activity.getResources().getDimensionPixelSize(R.dimen.edit_btn_width);
        float showBtnNum = screenWidth / defaultBtnWidth + 0.5f;

        if (visibleButtonNumber < showBtnNum) {
            return;
        }

        int btnWidth =(int) (screenWidth / showBtnNum);

        for (View btn : buttonList) {
            android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) btn.getLayoutParams();
            params.width = btnWidth;
            btn.setLayoutParams(params);
        }
    }

    /**
     * Only the direct TextView children of each button go through Utils.upperTextView; labels
     * nested deeper are left unchanged.
     */
    private void upperButtonText(List<View> buttonList, Context context) {
        for (View btn : buttonList) {
            if (btn instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) btn;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    if (child instanceof TextView) {
                        TextView tv = (TextView) child;
                        Utils.upperTextView(tv, context);
                    }
                }
            }
        }
    }


}
