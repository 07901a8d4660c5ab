/*
 * ViewModel exposing one LiveData, set at construction to a fixed gallery caption string.
 */
package app.ui.gallery;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class GalleryFragment extends ViewModel {

  public final MutableLiveData liveData = new MutableLiveData();

  public GalleryFragment() {
    liveData.setValue("This is gallery fragment");
  }
}
