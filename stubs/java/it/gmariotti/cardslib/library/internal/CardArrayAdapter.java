/*
 * Stand-in for cardslib's CardArrayAdapter (not served by any registry): inflates each card's inner
 * layout into a frame and lets the card set up its views.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import java.util.List;

public class CardArrayAdapter extends ArrayAdapter<Card> {

    private int innerViewTypeCount = 1;

    public CardArrayAdapter(Context context, List<Card> cards) {
        super(context, 0, cards);
    }

    public void setInnerViewTypeCount(int viewTypeCount) {
        innerViewTypeCount = viewTypeCount;
    }

    @Override
    public int getViewTypeCount() {
        return innerViewTypeCount;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Card card = getItem(position);
        FrameLayout frame = new FrameLayout(getContext());
        View inner = LayoutInflater.from(getContext()).inflate(card.getInnerLayout(), frame, false);
        frame.addView(inner);
        card.setupInnerViewElements(frame, inner);
        return frame;
    }
}
