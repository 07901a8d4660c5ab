/*
 * Builds the slideshow screen. It gets a fragment-scoped SlideshowViewModel, inflates the layout
 * and binds the model's text LiveData to the layout's TextView through a TextViewObserver. If the
 * layout has no such TextView, it fails at once with the missing resource name.
 */
package net.jalrimex.android.pttclient.ui.slideshow;

import app.ui.slideshow.SlideshowViewModel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;

import app.ui.gallery.TextViewObserver;

import net.jalrimex.android.pttclient.R;

public class SlideshowFragment extends Fragment {

    /**
     * Reassigned on every onCreateView call, but ViewModelProvider(this) returns the same instance
     * for as long as the fragment's ViewModelStore lives.
     */
    public SlideshowViewModel viewModel;

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        this.viewModel = (SlideshowViewModel) new ViewModelProvider(this).get(SlideshowViewModel.class);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View inflate = layoutInflater.inflate(R.layout.fragment_slideshow, viewGroup, false);
        TextView textView = (TextView) inflate.findViewById(R.id.text_slideshow);
        if (textView != null) {
            // The cast requires the layout root to be a ConstraintLayout; any other root type
            // throws ClassCastException here.
            ConstraintLayout root = (ConstraintLayout) inflate;
            MutableLiveData text = viewModel.text;
            // The view lifecycle owner only exists while the fragment's view does.
            LifecycleOwner owner = getViewLifecycleOwner();
            if (owner == null) {
                throw new IllegalStateException("Can't access the Fragment View's LifecycleOwner when getView() is null i.e., before onCreateView() or after onDestroyView()");
            }
            // The view lifecycle owner drops this observer when the view is destroyed, so
            // recreating the view never stacks observers.
            text.observe(owner, new TextViewObserver(textView, 1));
            return root;
        }
        throw new NullPointerException("Missing required view with ID: ".concat(inflate.getResources().getResourceName(R.id.text_slideshow)));
    }

    /**
     * Adds nothing beyond the superclass teardown.
     */
    @Override
    public final void onDestroyView() {
        super.onDestroyView();
    }
}
