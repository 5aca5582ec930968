/*
 * Part of the platform stand-in: the plain form data model a host creates over a data entity (see
 * AbstractFormDataModel).
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public class FormDataModel extends AbstractFormDataModel {
    public FormDataModel(DynamicObject dataEntity) {
        super(dataEntity);
    }
}
