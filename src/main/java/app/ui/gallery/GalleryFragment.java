package app.ui.gallery;

import androidx.lifecycle.F_2;
import androidx.lifecycle.w_2;

public class GalleryFragment extends F_2 {

  public final w_2 liveData=new w_2();

  public GalleryFragment() {
    // This is called once per instance, in the constructor, before anything can observe liveData.
    liveData.f("This is gallery fragment");
  }
}
