/*
 * Binds a list of YLQFontFamily to RecyclerView rows and highlights the row at selectedPosition.
 * When a bound family has a positive id and its sample file is missing from the app fonts dir, an
 * inner AsyncTask downloads it while holding a partial wake lock. The task writes to a ".tmp" file
 * and renames it once it is complete. On success it refreshes the whole list. Row clicks reach the
 * listener handed to each view holder when it is created.
 */
package cn.solviza.inn.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.solviza.inn.R;
import cn.solviza.inn.common.AppUtils;
import cn.solviza.inn.model.YLQFontFamily;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class FontFamilyAdapter extends RecyclerView.Adapter {
    private static final String TAG = FontFamilyAdapter.class.getSimpleName();

    private Context context;
    private AdapterView.OnItemSelectedListener itemSelectedListener = null;
    private List<YLQFontFamily> fontFamilies;
    /**
     * Public so callers can move the highlight; they must notify the adapter afterwards. The
     * default of 0 highlights the first row.
     */
    public int selectedPosition = 0;

    public FontFamilyAdapter(Context context, List<YLQFontFamily> fontFamilies) {
        this.fontFamilies = fontFamilies;
        this.context = context;
    }

    public void setItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        this.itemSelectedListener = listener;
    }

    @Override
    public int getItemCount() {
        return fontFamilies.size();
    }

    public void bindFamily(FontFamilyViewHolder holder, int position) {
        YLQFontFamily fontFamily = fontFamilies.get(position);

        // Both branches are needed because holders are recycled; without the else, a reused row
        // would keep the old highlight.
        if (position == selectedPosition) {
            holder.itemView.setSelected(true);
        } else {
            holder.itemView.setSelected(false);
        }

        // For an enName of "Foo" this gives "Foo-sample.ttf.zip", the name the download task also
        // writes under.
        final String sampleFileName = fontFamily.enName + "-sample.ttf.zip";

        // trigger download sample
        File file = new File(AppUtils.getFontsDir(context), sampleFileName);
        // Families with id 0 or less never trigger a download. The check runs on every bind.
        if (fontFamily.id > 0 && !file.exists()) {
            Log.d(TAG, "file not exist " + file.getAbsolutePath());
            FontDownloadTask downloader = new FontDownloadTask(context);
            // Argument order matters: doInBackground reads the URL from index 0 and the file name
            // from index 1.
            downloader.execute(fontFamily.demoFontFile, sampleFileName);
        }

        holder.bind(context, fontFamily);
    }

    public FontFamilyViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.font_family_item, parent, false);
        // The listener is captured when the holder is created, so setItemSelectedListener must be
        // called before rows are created to reach them.
        return new FontFamilyViewHolder(itemView, itemSelectedListener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFamily((FontFamilyViewHolder) holder, position);
    }


    /**
     * A non-static inner class, so onPostExecute can call the outer adapter's
     * notifyDataSetChanged.
     */
    private class FontDownloadTask extends AsyncTask<String, Integer, String> {

        private Context context;
        private PowerManager.WakeLock wakeLock;

        public FontDownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... arg0) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(arg0[0]);
                String demoTtf = arg0[1];

                File outputFile = new File(AppUtils.getFontsDir(FontFamilyAdapter.this.context), demoTtf);
                // A null result means nothing to report; onPostExecute then refreshes the list as
                // on a successful download.
                if (outputFile.exists())
                    return null;

                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // A non-200 status returns a message instead of null, so onPostExecute skips
                    // the refresh.
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                // Writing under ".tmp" keeps a partial download from appearing under the name that
                // bindFamily's exists() check looks for.
                output = new FileOutputStream(outputFile.getPath() + ".tmp");

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
                output.close();
                // The rename happens only after the stream is closed, so the final name always
                // points to a complete file.
                new File(outputFile.getPath() + ".tmp").renameTo(outputFile);
            } catch (Exception e) {
                // Any failure, including a malformed URL or an I/O error, becomes a non-null
                // string result.
                return e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // keep the CPU awake during the download
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen may turn off.
            // onPostExecute releases it.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            wakeLock.acquire();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            wakeLock.release();
            // notifyDataSetChanged rebinds every row, so the new file is found on the next bind.
            if (result == null)
                notifyDataSetChanged();
        }
    }

    /**
     * Stores the progress on the model and redraws only that row; position must be a valid index
     * into fontFamilies.
     */
    public void setFamilyProgress(int position, int progress) {
        fontFamilies.get(position).progress = progress;
        notifyItemChanged(position);
    }

}
