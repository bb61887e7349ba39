/*
 * Binds the generic ServiceHelper to EWhereService. The no-argument constructor supplies that
 * class itself.
 */
package tw.com.valnevel.apps.ewhere.service;

import tw.com.valnevel.apps.ewhere.service.core.ServiceHelper;

public class EWhereServiceHelper extends ServiceHelper<EWhereService> {

    public EWhereServiceHelper() {
        this(EWhereService.class);
    }

    public EWhereServiceHelper(Class<EWhereService> serviceClass) {
        super(serviceClass);
    }

    /**
     * Casts the inherited mUICallback to UICallback, which fails if another callback type was
     * stored there.
     */
    @Override
    public UICallback getUICallback(){
        return (UICallback)mUICallback;
    }
}
