/*
 * Fragment that only inflates the fragment_first6 layout and returns it, with no state or
 * listeners of its own.
 */
package net.albedex.albedex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class First6 extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View sixth = inflater.inflate(R.layout.fragment_first6, container, false);
        return sixth;
    }

}
