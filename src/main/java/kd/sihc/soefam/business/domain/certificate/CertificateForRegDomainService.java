/*
 * Removes one key from a JSON map held in the parent view's "jsonstr" field and pushes the changed
 * value back to the parent page. It guards this with a Redis-backed lock per parent page id, plus
 * method-level synchronisation on this instance. getJsonStr reads the same field under the
 * instance monitor only.
 */
package kd.sihc.soefam.business.domain.certificate;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.dlock.DLock;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sihc.soebs.business.domain.lock.impl.RedisLockServiceImpl;
import kd.sihc.soefam.common.constants.certificate.CertificateFRecConstants;

public class CertificateForRegDomainService implements CertificateFRecConstants {

    private static final Log LOG = LogFactory.getLog(CertificateForRegDomainService.class);

    private final RedisLockServiceImpl lockService = new RedisLockServiceImpl();

    public synchronized void remove(IFormView formView,String key) {
        // The lock name combines the parent page id and "hideloading", so removals on the same
        // parent page run one at a time across servers.
        DLock lock = lockService.getLock(formView.getParentView().getPageId(),"hideloading",false);
        try {
            LOG.info("CertificateForRegDomainService#remove before get lock ..");
            lock.lock();
            Object keyStr = formView.getParentView().getModel().getValue("jsonstr");
            LOG.info("CertificateForRegDomainService#remove get lock .. key : {}  keyStr : {}",key,keyStr);
            // A null field, or a key not in the map, leaves the model unchanged and sends no form
            // action.
            if (keyStr!=null) {
                Map<String, Integer> map = JSON.parseObject(keyStr.toString(),
                        Map.class);
                if (map.containsKey(key)) {
                    map.remove(key);
                    LOG.info("CertificateForRegDomainService#remove remove key : {}  map : {}",key, map);
                    formView.getParentView().getModel().setValue("jsonstr", JSON.toJSONString(map));
                    formView.sendFormAction(formView.getParentView());
                }
            }
        } finally {
            // Released in finally so a parse or model failure cannot leave the page lock held.
            lock.unlock();
            LOG.info("CertificateForRegDomainService#remove release lock");
        }
    }

    public synchronized String  getJsonStr(IFormView formView) {
        Object keyStr = formView.getParentView().getModel().getValue("jsonstr");
        // Concatenation turns a null field into the string "null" rather than returning null.
        return keyStr + "";
    }
}
