// Stand-in for the update SDK (not on Maven Central): receives the result of an update query.
package com.excelliance.lbsdk;

public interface IQueryUpdateCallback {
    void onUpdateResult(int result);
}
