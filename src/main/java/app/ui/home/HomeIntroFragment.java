package app.ui.home;

import androidx.lifecycle.F_2;
import androidx.lifecycle.w_2;

public class HomeIntroFragment extends F_2 {

  public final w_2 liveData = new w_2();

  public HomeIntroFragment() {
    // This is called once per instance, in the constructor, before anything can observe liveData.
    liveData.f("This is home fragment");
  }
}
