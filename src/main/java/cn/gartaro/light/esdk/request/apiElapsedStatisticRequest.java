/*
 * Batch of timing samples sent together; the list starts empty rather than null.
 */
package cn.gartaro.light.esdk.request;

import java.util.ArrayList;
import java.util.List;

public class apiElapsedStatisticRequest {
    public List<apiElapsedStatistic> metrics = new ArrayList<>();
}
