/*
 * Stand-in for cardslib's Card (not served by any registry): a card with an inner layout that the
 * subclass fills in setupInnerViewElements.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class Card {

    private final Context context;
    private final int innerLayout;

    public Card(Context context, int innerLayout) {
        this.context = context;
        this.innerLayout = innerLayout;
    }

    public Context getContext() {
        return context;
    }

    public int getInnerLayout() {
        return innerLayout;
    }

    public void setupInnerViewElements(ViewGroup parent, View view) {
    }
}
