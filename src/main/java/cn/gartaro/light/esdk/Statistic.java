package cn.gartaro.light.esdk;

import cn.gartaro.light.esdk.request.apiElapsedStatistic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps the latest elapsed time per request id and uploads them in batches.
 */
public class Statistic {
    private static Statistic inst;
    private Map<String, Integer> mTimers;

    private Statistic() {
        mTimers = new TreeMap<>();
    }

    public Map<String, Integer> getmTimers() {
        return mTimers;
    }

    public static Statistic i() {
        if (Statistic.inst==null) {
            Statistic.inst = new Statistic();
        }
        return Statistic.inst;
    }

    public void sendAll() {
        // The timers are copied and then cleared, so the upload thread works on a snapshot while
        // new pushes start a fresh batch.
        Map<String,Integer> newTmpMap = new TreeMap<>();
        for (Map.Entry<String,Integer> entry : mTimers.entrySet()) {
            newTmpMap.put(entry.getKey(),entry.getValue());
        }
        mTimers.clear();
        new Thread(()->{
            List<apiElapsedStatistic> apiElapsedStatisticArrayList = new ArrayList<>();
            for (Map.Entry<String,Integer> entry : newTmpMap.entrySet()) {
                final apiElapsedStatistic apiElapsedStatistic =
                        new apiElapsedStatistic(entry.getKey(), entry.getValue());
                apiElapsedStatisticArrayList.add(apiElapsedStatistic);
            }

            apiElapsedStatistic[] apiElapsedStatisticArray =
                    new apiElapsedStatistic[apiElapsedStatisticArrayList.size()];
            apiElapsedStatisticArrayList.toArray(apiElapsedStatisticArray);

            try {
                // A failed upload is only printed. The batch was already cleared, so those timings
                // are not sent again.
                GartaRo.i().uploadApiElapsedStatistic(apiElapsedStatisticArray);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
    }

    public void push(String reqID, int elapsedTime) {
        // A repeated request id overwrites its earlier time. The batch size therefore counts
        // distinct ids, and re-pushing one id never triggers a send.
        mTimers.put(reqID,elapsedTime);
        // A send is triggered when ten distinct ids have accumulated.
        if (mTimers.size() >= 10)
        sendAll();
    }
}
