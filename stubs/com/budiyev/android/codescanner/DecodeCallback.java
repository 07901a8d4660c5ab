// Stand-in for com.budiyev.android:code-scanner (JitPack only, not served here): the decode
// callback interface, same name and signature as the library's.
package com.budiyev.android.codescanner;

import com.google.zxing.Result;

public interface DecodeCallback {
    void onDecoded(Result result);
}
