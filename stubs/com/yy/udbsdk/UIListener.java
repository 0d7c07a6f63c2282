/* Stand-in for the account service's listener (sign-in), written for this SDK:
   receives the result of each UICalls request on the main looper. */
package com.yy.udbsdk;

import android.os.Bundle;

public interface UIListener {

    void onDone(Bundle result);

    void onError(UIError error);

    void onCancel();
}
