/*
 * ViewModel exposing one LiveData, set at construction to a fixed home caption string.
 */
package app.ui.home;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class HomeIntroFragment extends ViewModel {

  public final MutableLiveData liveData = new MutableLiveData();

  public HomeIntroFragment() {
    liveData.setValue("This is home fragment");
  }
}
