package uk.co.alverix.lys.fragments;

import android.os.Bundle;
import android.support.v4.app.i;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.alverix.lys.R;

public class IntroFragment extends i {

    private int titleRes, bodyRes, imageRes;

    /**
     * The keys "title", "body" and "image" must match the ones read back in a(Bundle).
     */
    public static i newInstance(int titleRes, int bodyRes, int imageRes) {
        IntroFragment newFrag = new IntroFragment();

        Bundle args = new Bundle();
        args.putInt("title",titleRes);
        args.putInt("body",bodyRes);
        args.putInt("image",imageRes);
        newFrag.g(args);

        return newFrag;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the ids stored by a(Bundle). Each one is -1 when no ids were supplied.
        View v = inflater.inflate(R.layout.fragment_intro, container, false);

        ((TextView)v.findViewById(R.id.introTitle)).setText(titleRes);
        ((TextView)v.findViewById(R.id.introBody)).setText(bodyRes);
        ((ImageView)v.findViewById(R.id.introImage)).setImageResource(imageRes);

        return v;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        // Each id falls back to -1 when h() returns null.
        titleRes = h() != null? h().getInt("title") : -1;
        bodyRes = h() != null? h().getInt("body") : -1;
        imageRes = h() != null? h().getInt("image") : -1;
    }

}
