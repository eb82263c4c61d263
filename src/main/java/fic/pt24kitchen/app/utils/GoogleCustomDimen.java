/*
 * Pairs a custom-dimension index with a text value and builds the complete index-to-value map sent
 * with analytics events. The two enums fix the indices: user scope uses 1 to 4 and hit scope uses
 * 5 to 13. Either constructor stores the chosen index. buildCustomDimensions seeds every index
 * with null, fills in the region from the device country code, and then lets the passed dimensions
 * overwrite entries.
 */
package fic.pt24kitchen.app.utils;

import java.util.HashMap;

public class GoogleCustomDimen {

    public int key;
    public String value;

    public enum cdHit {
        ficShowId(5),
        ficGlobalId(6),
        ficLocalSeriesName(7),
        ficEnglishSeriesName(8),
        ficSeasonNumber(9),
        ficEpisodeName(10),
        ficCustomInfo(11),
        ficContentType(12),
        ficChannel(13);

        private int value;

        cdHit(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum cdUser {
        ficRegion(1),
        ficOrientation(2),
        ficAISUID(3),
        ficMVPD(4);

        private int value;

        cdUser(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public GoogleCustomDimen(cdHit hitKeyValue, String customDimension) {
        this.key = hitKeyValue.getValue();
        this.value = customDimension;
    }

    public GoogleCustomDimen(cdUser userKeyValue, String customDimension) {
        this.key = userKeyValue.getValue();
        this.value = customDimension;
    }

    // only one method to set them all
    public static HashMap<Integer, String> buildCustomDimensions(GoogleCustomDimen... dimensions) {
        // Seeding nulls first means the result always holds keys 1 to 13, even for dimensions the
        // caller does not supply.
        HashMap<Integer, String> dimensionList = new HashMap<>();
        // prepare all values
        cdHit hitArray[] = cdHit.values();
        cdUser userArray[] = cdUser.values();

        // put all possible dimensions in list
        for (cdUser dim : userArray)
            dimensionList.put(dim.getValue(), null);

        for (cdHit dim : hitArray)
            dimensionList.put(dim.getValue(), null);

        String regionCode = AndroidUtils.getCountryCode(AppManager.getContext());
        if (regionCode.equals("sr"))
            regionCode = "rs";

        // The region is written before the caller's dimensions are applied, so a passed ficRegion
        // value replaces the value taken from the device.
        dimensionList.put(cdUser.ficRegion.getValue(), regionCode);

        // rewrite values with those we want
        for (GoogleCustomDimen dim : dimensions)
            dimensionList.put(dim.key, dim.value);
        return dimensionList;
    }
}
