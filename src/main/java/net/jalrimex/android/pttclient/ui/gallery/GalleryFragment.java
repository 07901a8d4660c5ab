/*
 * Builds the gallery screen: it inflates the layout, finds its one text view and subscribes that
 * view to the view model's live data through a TextViewObserver. The view model comes from a
 * ViewModelProvider scoped to this fragment. The observer is tied to the view lifecycle owner, so
 * LiveData drops it when the view is destroyed.
 */
package net.jalrimex.android.pttclient.ui.gallery;

import app.ui.gallery.TextViewObserver;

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

import net.jalrimex.android.pttclient.R;

/**
 * Gallery tab fragment: shows a single text view bound to its view model's live data.
 * ViewBinding: fragment_gallery.xml
 */
public class GalleryFragment extends Fragment {

    public app.ui.gallery.GalleryFragment viewModel;

    @Override
    public final View onCreateView(LayoutInflater inflater,
                        ViewGroup container, Bundle savedInstanceState) {
        viewModel = new ViewModelProvider(this)
                .get(app.ui.gallery.GalleryFragment.class);

        View root = inflater.inflate(R.layout.fragment_gallery, container, false);
        final TextView textView = (TextView) root.findViewById(R.id.text_gallery);
        // A layout without this ID fails here with the resource name, rather than with a bare null
        // dereference later.
        if (textView == null) {
            String resourceName = root.getResources().getResourceName(R.id.text_gallery);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }
        // The cast needs the layout's top element to be a ConstraintLayout, or it throws
        // ClassCastException.
        ConstraintLayout layout = (ConstraintLayout) root;
        MutableLiveData liveData = viewModel.liveData;
        LifecycleOwner owner = getViewLifecycleOwner();
        if (owner == null) {
            throw new IllegalStateException("Can't access the Fragment View's LifecycleOwner when getView() is null i.e., before onCreateView() or after onDestroyView()");
        }
        liveData.observe(owner, new TextViewObserver(textView, 0));
        return layout;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
    }

}
