package uk.co.alverix.lys.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.alverix.lys.R;

public class IntroFragment extends Fragment {

    private int titleRes, bodyRes, imageRes;

    /**
     * The keys "title", "body" and "image" must match the ones read back in onCreate(Bundle).
     */
    public static Fragment newInstance(int titleRes, int bodyRes, int imageRes) {
        IntroFragment newFrag = new IntroFragment();

        Bundle args = new Bundle();
        args.putInt("title",titleRes);
        args.putInt("body",bodyRes);
        args.putInt("image",imageRes);
        newFrag.setArguments(args);

        return newFrag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the ids stored by onCreate(Bundle). Each one is -1 when no ids were supplied.
        View v = inflater.inflate(R.layout.fragment_intro, container, false);

        ((TextView)v.findViewById(R.id.introTitle)).setText(titleRes);
        ((TextView)v.findViewById(R.id.introBody)).setText(bodyRes);
        ((ImageView)v.findViewById(R.id.introImage)).setImageResource(imageRes);

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each id falls back to -1 when getArguments() returns null.
        titleRes = getArguments() != null? getArguments().getInt("title") : -1;
        bodyRes = getArguments() != null? getArguments().getInt("body") : -1;
        imageRes = getArguments() != null? getArguments().getInt("image") : -1;
    }

}
