/*
 * Gives every caller the same SessionFactory, built once when the class is first used; the example
 * and the tests open all their sessions from it, and the example's main closes it last.
 */
package org.obrinix.metadb.dbutils;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

public class HibernateUtil
{
    /**
     * Built once from hibernate.cfg.xml, with the connection of hibernate.properties and of the
     * system properties.
     */
    private static final SessionFactory sessionFactory = new Configuration().configure()
            .buildSessionFactory();

    public static SessionFactory getSessionFactory()
    {
        return sessionFactory;
    }
}
