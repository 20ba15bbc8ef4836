// Stand-in for the outside ad service, which is not part of this build.
package jp.alvetor.common.ads;

/**
 * An ad unit id with its request option.
 */
public class AdRequest {
    final String adUnitId;
    final int option;

    public AdRequest(String adUnitId, int option) {
        this.adUnitId = adUnitId;
        this.option = option;
    }
}
