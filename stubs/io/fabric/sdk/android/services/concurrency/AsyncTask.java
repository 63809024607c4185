// Stand-in for Fabric's AsyncTask (not served by any reachable registry): it hands on to
// android.os.AsyncTask.
package io.fabric.sdk.android.services.concurrency;

public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
