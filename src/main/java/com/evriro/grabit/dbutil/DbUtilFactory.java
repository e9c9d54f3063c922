/*
 * Returns the DbUtilService registered for a type key in DbUtilStrategyFactory, or null if the key
 * is unknown.
 */
package com.evriro.grabit.dbutil;

import com.evriro.grabit.dbutil.strategy.DbUtilStrategyFactory;

public class DbUtilFactory {

    public static DbUtilService getDbUtilService(String dbType) {
        return DbUtilStrategyFactory.newInstance().getDbUtilStrategy(dbType);
    }

}
