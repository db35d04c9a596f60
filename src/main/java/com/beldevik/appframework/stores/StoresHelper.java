package com.beldevik.appframework.stores;

import android.content.Context;
import android.util.Log;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.beldevik.appframework.helpers.Cache;

import java.util.HashMap;
import java.util.List;

/**
 * Cache stores list in memory for quick retrieval by storeId. The stores list is populated by
 * calling the stores() cloud code.
 */
public class StoresHelper {
    /**
     * Cache key to store the stores list in memory
     */
    private static final String kStoresCache="kStoresCache";

    /**
     * storeDataforId reads only this field; it is filled after a successful cloud load, not on a
     * cache hit.
     */
    private static List<StoreData> localCache=null;

    /**
     * get the list of stores from cache or call the stores() cloud code if cached list is not available.
     * calls the given callback with the list of stores
     */
    public static void loadStoresInBackground(Context context, final StoresCallback callback){
        // On a cache hit the callback runs synchronously and localCache is left as it was.
        List<StoreData> cachedStores=(List<StoreData>)Cache.get(kStoresCache);
        if(cachedStores!=null){
            //found cached stores
            callback.storesLoaded(cachedStores);
            return;
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        ParseCloud.callFunctionInBackground("stores", params, new FunctionCallback<Object>() {
            public void done(Object result, ParseException e) {
                if(result instanceof List){
                    // The old entries are cleared first so the new results replace them rather
                    // than append, each entry added with a one-hour (3,600,000 ms) lifetime.
                    Cache.remove(kStoresCache);
                    for(ParseObject obj:(List<ParseObject>)result){
                        Cache.add(kStoresCache, new StoreData(obj), Cache.ONE_HOUR);
                    }
                    // localCache is read back from the cache so it holds the same list the
                    // callback receives.
                    localCache=(List<StoreData>)Cache.get(kStoresCache);
                    callback.storesLoaded(localCache);
                }else{
                    callback.storesLoadError(e);
                }
            }
        });

    }

    private static void printBoundingBox(){
        // The 1000 and -1000 starting values lie outside any valid latitude or longitude.
        double minLat=1000, maxLat=-1000;
        double minLon=1000, maxLon=-1000;
        List<StoreData> stores=(List<StoreData>)Cache.get(kStoresCache);
        // the bounds are not updated from the stores
        for(StoreData r: stores){
        }
        StringBuilder template=new StringBuilder();
        template.append("geo bounding box:\n");
        template.append("            places = geo.getFromLocationName(input, 3, "+minLat+", ");
        template.append(minLon+", "+maxLat);
        template.append(", "+maxLon+");\n");
        Log.i("GEO_BOUNDING_BOX", template.toString());
    }
    /**
     * returns StoreData for the given storeId, or null if the store was not found.
     * user calls loadStoresInBackground() on application startup to load the stores
     * to a temporary cache. When this method is called later, the cache will be populated
     * and store data will be returned.
     * @param storeId
     * @return StoreData for the given storeId
     */
    public static StoreData storeDataforId(String storeId){
        // storeId must be non-null, and loadStoresInBackground must have finished successfully
        // before this is called.
        if(storeId==null)
            throw new NullPointerException("Null storeId!");
        if(localCache==null){
            throw new IllegalStateException("stores list has not been loaded.");
        }
        // This is a linear scan that returns the first store whose id matches.
        for(StoreData data : localCache){
            if(storeId.equals(data.getId())){
                return data;
            }
        }
        return null;
    }

}
