/*
 * Hosts the questionnaire list screen and an overlay container that can show one fragment on top
 * of it. showOverlayFragment makes the container visible and swaps the fragment in with enter/exit
 * animations, and hideOverlayFragment hides the container and removes the remembered fragment.
 * Back closes an open overlay before leaving the screen.
 */
package com.ralbelor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.ralbelor.R;

public class QuestionnairesActivity extends BaseActivity {

    private FrameLayout fltContainer;
    private Fragment overlayFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.procedure_list);
        fltContainer = (FrameLayout) findViewById(R.id.fltOverlayContainer);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result that carries data closes this screen as well.
        if (resultCode == RESULT_OK && data != null) {
            finish();
        }
    }

    @Override
    protected int getActionBarLayout() {
        return R.layout.actionbar_empty;
    }

    public void showOverlayFragment(Fragment fragment){
        if (null!= fltContainer) {
            overlayFragment = fragment;
            fltContainer.setVisibility(View.VISIBLE);
            // commitAllowingStateLoss lets the transaction run even after the activity state has
            // been saved.
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter, R.anim.exit).replace(R.id.fltOverlayContainer, fragment).commitAllowingStateLoss();
        }
    }

    public void hideOverlayFragment() {
        if (null!= fltContainer) {
            fltContainer.setVisibility(View.GONE);
            if (null!= overlayFragment){
                getSupportFragmentManager().beginTransaction().remove(overlayFragment).commitAllowingStateLoss();
                overlayFragment = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open overlay and only leaves the screen when the container is not
        // visible.
        if (fltContainer.getVisibility() == View.VISIBLE){
            hideOverlayFragment();
        } else {
            super.onBackPressed();
        }
    }
}
