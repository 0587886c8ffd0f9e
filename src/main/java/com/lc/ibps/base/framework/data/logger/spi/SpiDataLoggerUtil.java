package com.lc.ibps.base.framework.data.logger.spi;

import com.lc.ibps.base.core.util.SpiServiceUtil;
import com.lc.ibps.base.core.util.string.StringUtil;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * The tool class of loader interface implementation class
 */
public class SpiDataLoggerUtil {


    /**
     * The logger of load configuration type is the default implementation
     *
     * @return {@link IDataLogger}
     */
    public static IDataLogger loadDefault() {
        return loadDefault(true);
    }

    /**
     * The logger of load configuration type is the default implementation
     *
     * @param throwException Whether the exception is thrown when the implementation class is not found
     *
     * @return {@link IDataLogger}
     */
    public static IDataLogger loadDefault(boolean throwException) {
        // The loader is iterated in declaration order, and the first implementation that reports
        // isDefault wins. Implementations that are not default are skipped.
        ServiceLoader<IDataLogger> loader = SpiServiceUtil.loadAll(IDataLogger.class);

        IDataLogger service = null;
        Iterator<IDataLogger> iterator = loader.iterator();
        while (iterator.hasNext()) {
            service = iterator.next();
            if (service.isDefault()) {
                return service;
            }
        }

        // When throwException is false, the caller receives null and must handle it.
        if (throwException) {
            throw new IllegalStateException(String.format("No implementation defined in /META-INF/services/%s, please check whether the file exists and has the right implementation class!", IDataLogger.class.getName()));
        }
        return null;
    }

    /**
     * load the configured {@link IDataLogger} interface implementation class by the given class name
     *
     * @param className the class name of the implementation of the current {@link IDataLogger} interface
     *
     * @return {@link IDataLogger}
     */
    public static IDataLogger loadByClassName(String className) {
        // Throws when neither the named class nor a default implementation is found.
        return loadByClassName(className, true);
    }

    /**
     * load the configured {@link IDataLogger} interface implementation class by the given class name
     *
     * @param className the class name of the implementation of the current {@link IDataLogger} interface
     * @param throwException the Whether the exception is thrown when the implementation class is not found
     *
     * @return {@link IDataLogger}
     */
    public static IDataLogger loadByClassName(String className, boolean throwException) {
        IDataLogger service = null;

        // A blank name skips the search and goes straight to the default implementation.
        if (StringUtil.isNotBlank(className)) {
            ServiceLoader<IDataLogger> loader = SpiServiceUtil.loadAll(IDataLogger.class);

            Iterator<IDataLogger> iterator = loader.iterator();
            while (iterator.hasNext()) {
                service = iterator.next();
                // Requires an exact match on the fully qualified runtime class name. Simple names
                // and superclass names never match.
                if (service.getClass().getName().equals(className)) {
                    return service;
                }
            }
        }
        // Load defined default configuration implementation
        service = SpiDataLoggerUtil.loadDefault(throwException);
        if (null != service) {
            return service;
        }
        if (throwException) {
            throw new IllegalStateException(String.format("No implementation defined in /META-INF/services/%s, please check whether the file exists and has the right implementation class!", IDataLogger.class.getName()));
        }

        return null;
    }
}
