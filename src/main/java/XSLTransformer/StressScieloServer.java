/*
 * Drives an HTTP load test. main reads a single URL or a file of URLs, starts the requested
 * threads sharing one Statistics object, and blocks on its own thread's monitor until every
 * expected request is recorded. It then prints totals, error rate and min, max, average and median
 * latency. Each thread times every request, records whether the status was 200 and logs one line
 * per call. The expected count given to Statistics must equal what the threads actually perform,
 * because isDone tests for equality.
 */
package XSLTransformer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class StressScieloServer extends Thread {
    private static final String URL = "http://www.portal.example";
    private String surl;
    private int times;
    private Statistics stat;
    private ArrayList<String> urlList;
    /**
     * Chooses between random picks and round-robin order over urlList; it has no effect when a
     * single URL is used.
     */
    private boolean random;

    public StressScieloServer(String url, int times, Statistics stat)
                                                               throws Exception {
        if (url == null) {
            throw new Exception("StressScieloServer/null url");
        }
        if (times < 1) {
            throw new Exception("StressScieloServer/times[" + times + "] < 1");
        }
        if (stat == null) {
            throw new Exception("StressScieloServer/null stat");
        }
        this.surl = url;
        this.times = times;
        this.stat = stat;
        this.random = false;
        this.urlList = null;
    }

    /**
     * This constructor leaves random at false, and run reads it, so setRandom has to be called
     * before start.
     */
    public StressScieloServer(ArrayList<String> urls, int times, Statistics stat)
                                                               throws Exception {
        if (urls == null) {
            throw new Exception("StressScieloServer/null url list");
        }
        if (times < 1) {
            throw new Exception("StressScieloServer/times[" + times + "] < 1");
        }
        if (stat == null) {
            throw new Exception("StressScieloServer/null stat");
        }
        this.surl = null;
        this.times = times;
        this.stat = stat;
        this.urlList = urls;
    }

    public void setRandom(boolean value) {
        this.random = value;
    }

    @Override
    public void run() {
        String tName = Thread.currentThread().getName();
        String message = null;
        int errCode = 0;
        long time1 = 0, difTime = 0;
        // Requests made per outer iteration: 1 for a single URL, otherwise the length of the list.
        int size = 1;
        int pos = 0, pos2 = 0;
        URL url = null;
        Random rand = null;

        // A malformed single URL leaves url null, so every call lands in call's generic catch and
        // reports -1.
        if (surl != null) {
            try {
                url = new URL(surl);
            } catch (Exception ex) {
                ex.printStackTrace();
                url = null;
            }
        } else {
            size = urlList.size();
            rand = new Random();
        }

        // Each thread makes times × size requests; with 3 URLs and times 2 that is 6, the
        // per-thread count main gives Statistics.
        for (int counter = 0; counter < times; counter++) {
            for (int counter2 = 0; counter2 < size; counter2++) {
                time1 = Calendar.getInstance().getTimeInMillis();
                if (surl == null) {
                    if (random) {
                        // Random mode draws with replacement, so within one pass some URLs may
                        // repeat and others be skipped.
                        pos = rand.nextInt(size);
                    } else {
                        // pos2 keeps counting across outer iterations; modulo size it cycles
                        // 0,1,2,0,1,2 for a 3-entry list.
                        pos = (pos2++) % size;
                    }
                    try {
                        url = new URL(urlList.get(pos));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        url = null;
                    }
                }
                // The measured time covers URL construction, the connection and reading the whole
                // body, because call drains the stream before it returns.
                errCode = call(url);
                difTime = Calendar.getInstance().
                                         getTimeInMillis() - time1;
                stat.stat(difTime, errCode == 200);
                message = "[" + tName + "," + counter2 + ","
                                     + errCode + "," + difTime + "] - " + url;
                System.out.println(message);
            }
        }
    }

    /**
     * Returns the HTTP status. A ConnectException is mapped to 408 and any other exception,
     * including one from a null url, to -1. The body is read only on 200 and then discarded.
     */
    private int call(URL url) {
        HttpURLConnection con = null;
        int errCode = -1;
        StringBuilder results = new StringBuilder();

        try {
            String oneline = null;
            BufferedReader br = null;

            con = (HttpURLConnection)url.openConnection();
            con.connect();
            errCode = con.getResponseCode();
            if (errCode == 200) {
                br = new BufferedReader(new InputStreamReader(con.getInputStream()));

                while ((oneline = br.readLine()) != null) {
                    results.append(oneline);
                }
                br.close();
            } else {
                System.out.println("error:" + errCode);
            }
        } catch (ConnectException ce) {
            errCode = 408;
        } catch (Exception ex) {
            errCode = -1;
        } finally {
           // Disconnect runs on every path, so the connection is released even after an exception.
           if (con!= null) try {con.disconnect(); } catch (Exception ex2) {}
        }

        return errCode;
    }

    /**
     * Trims each line and drops empty ones, so blank lines in the file never become requests.
     */
    public static ArrayList<String> readUrlFile(String urlFile)
                                                          throws Exception {
        assert urlFile != null : "readUrlFile/null urlFile";
        String line;
        FileReader fr = new FileReader(urlFile);
        BufferedReader br = new BufferedReader(fr);
        ArrayList<String> ret = new ArrayList<String>();

        while (true) {
            line = br.readLine();
            if (line == null) {
                break;
            }
            line = line.trim();
            if (line.length() > 0) {
                ret.add(line);
            }
        }
        fr.close();

        return ret;
    }

    public static void main(String[] args)
                                    throws Exception {
        int maxThreads = 0, times = 0;
        Thread current = Thread.currentThread();
        Statistics stat = null;
        long time = 0;
        String url = null;
        ArrayList<String> list = null;
        boolean random = false;
        StressScieloServer sss = null;

        if (args.length < 3) {
            System.err.println("StressScieloServer " +
                                   "{url=<url>|file=<path>} " +
                                   "<maxThreads> <times> [random]");
            System.exit(1);
        }
        if (args[0].startsWith("url=")) {
            url = args[0].substring(4);
        } else if (args[0].startsWith("file=")) {
            list = readUrlFile(args[0].substring(5));
        } else {
            throw new Exception("url= or file= parameter required");
        }
        // The optional fourth argument must be exactly random; any other value keeps sequential
        // order.
        if ((args.length > 3) && (args[3].compareTo("random") == 0)) {
            random = true;
        }
        maxThreads = Integer.parseInt(args[1]);
        if (maxThreads < 1) {
            throw new Exception("maxThreads[" + maxThreads + "] < 1");
        }
        times = Integer.parseInt(args[2]);
        if (times < 1) {
            throw new Exception("times[" + times + "] < 1");
        }

        // Statistics multiplies its times argument by threads, so for a list the per-thread count
        // is list size × times. For example, 4 threads, 3 URLs and times 2 give 24 expected
        // records.
        if (list != null) {
            stat = new Statistics(current, (list.size() * times), maxThreads);
        } else {
            stat = new Statistics(current, times, maxThreads);
        }
        time = Calendar.getInstance().getTimeInMillis();
        for (int counter = 0; counter < maxThreads; counter++) {
            if (url != null) {
                sss = new StressScieloServer(url, times, stat);
            } else {
                sss = new StressScieloServer(list, times, stat);
            }
            sss.setRandom(random);
            sss.start();
        }
        // wait for statistics calculations
        synchronized(current) {
            // The condition is rechecked under the same monitor Statistics notifies on, so a
            // notify that fires before wait starts is not lost, and a spurious wakeup goes back to
            // waiting.
            while (!stat.isDone()) {
                current.wait();
            }
        }
        System.out.println();
        System.out.println("--------------------------------------------------");
        System.out.println(Calendar.getInstance().getTime().toString());
        System.out.println("total threads = " + maxThreads);
        if (list != null) {
            System.out.println("total hits = " + (list.size() * maxThreads * times));
        } else {
            System.out.println("total hits = " + (maxThreads * times));
        }
        System.out.println("error frequency = " + stat.getErrorFrequency());
        System.out.println();
        // Wall-clock time from just before the first thread started until the last record; min,
        // max, ave and med are per request instead.
        System.out.println("total time = " + (Calendar.getInstance().
                                      getTimeInMillis() - time) + " ms");
        System.out.println("min = " + stat.getMin() + " ms");
        System.out.println("max = " + stat.getMax() + " ms");
        System.out.println("ave = " + stat.getAverage() + " ms");
        System.out.println("med = " + stat.getMediana() + " ms");
    }
}
