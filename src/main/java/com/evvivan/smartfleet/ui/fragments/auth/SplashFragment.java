/*
 * Supplies a splash screen that only inflates its layout; it loads no data, sets up no views and
 * returns false from isBackStackEnabled.
 */
package com.evvivan.smartfleet.ui.fragments.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;

public class SplashFragment extends FleetBaseFragment {
    
    @Override
    public void initViews() {
        
    }
    
    @Override
    public void loadData() {
        
    }
    
    @Override
    public boolean isBackStackEnabled() {
        return false;
    }
    
    /**
     * All three identity overrides here return null, whereas the EULA and permissions screens
     * return fixed strings.
     */
    @Nullable
    @Override
    public String getFragmentName() {
        return null;
    }
    
    @Nullable
    @Override
    public String getScreenName() {
        return null;
    }
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    protected String getScreenTitle() {
        return null;
    }
}
