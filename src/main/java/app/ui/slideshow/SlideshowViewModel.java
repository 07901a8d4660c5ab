/*
 * Holds the slideshow screen's text as LiveData and sets it to a fixed string on creation.
 */
package app.ui.slideshow;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class SlideshowViewModel extends ViewModel {

  public final MutableLiveData text = new MutableLiveData();

  public SlideshowViewModel() {
    text.setValue("This is slideshow fragment");
  }
}
