/*
 * Shows an error screen whose message and image come from the fragment's arguments: an
 * "error_text" string and an "error_image" drawable resource id. If either is left out, the
 * layout's own text or image stays. The views are looked up on each onCreateView call and kept in
 * fields.
 */
package in.alnovio.nextdayflight.Fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import in.alnovio.nextdayflight.R;

public class LoadingErrorFragment extends Fragment {

    ImageView errorImageView;
    TextView errorTextView;

    public LoadingErrorFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_error_loading, container, false);

       errorImageView =(ImageView) rootView.findViewById(R.id.error_image);
       errorTextView =(TextView)rootView.findViewById(R.id.error_text);

        // Arguments must be set before display, because getArguments() is used directly. The text
        // is applied only when the key holds a non-null string.
        String text = getArguments().getString("error_text");
        // Any value of zero or more is passed to setImageResource, so callers must store a real
        // drawable id here.
        int imgId = getArguments().getInt("error_image", -1);


        if(text != null) errorTextView.setText(text);
        // Without an error_image, or with -1, the layout's image stays.
        if(imgId > -1) errorImageView.setImageResource(imgId);

        return rootView;
    }
}
