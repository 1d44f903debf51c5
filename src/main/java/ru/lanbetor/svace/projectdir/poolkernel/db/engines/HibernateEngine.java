/*
 * Placeholder store whose store method throws a RuntimeException for any object passed in.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db.engines;

import ru.lanbetor.svace.projectdir.objects.SvaceObject;

public class HibernateEngine {

    public void store(SvaceObject o){
        throw new RuntimeException("Not implemented yet!");
    }

}
