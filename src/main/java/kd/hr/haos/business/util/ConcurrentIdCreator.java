/*
 * Hands out long primary keys from the platform's haos_staff id sequence, one caller at a time.
 */
package kd.hr.haos.business.util;

import kd.bos.orm.ORM;

/**
 * 新分录行的主键：取自平台的主键序列，可多线程共用
 */
public class ConcurrentIdCreator {

    public synchronized Long getId() {
        return ORM.create().genLongId("haos_staff");
    }
}
