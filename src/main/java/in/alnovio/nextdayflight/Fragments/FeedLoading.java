/*
 * Shows a loading screen whose message comes from the "loading_text" argument, or the layout's own
 * text when that argument is absent.
 */
package in.alnovio.nextdayflight.Fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.alnovio.nextdayflight.R;

public class FeedLoading extends Fragment {

    Context context;
    TextView loadingText;

    public FeedLoading() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_feed_loading, container, false);
        context = getActivity();
        loadingText =  (TextView) rootView.findViewById(R.id.loading_text);

        // An arguments Bundle must be set before the view is created, because getArguments() is
        // used without a null check.
        String text = getArguments().getString("loading_text");
        if(text != null) loadingText.setText(text);
        return rootView;
    }
}
