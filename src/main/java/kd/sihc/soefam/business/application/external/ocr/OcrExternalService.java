/*
 * Sends an image held in the image file service to the "ai"/"cvp" OcrService for template-based
 * recognition and returns part of the JSON reply. If anything goes wrong it returns null instead.
 * Both overloads follow the same path: open the stored image by path, encode it as Base64, and
 * call distinguishOcrImage with the form id, template number and image. The reply is accepted only
 * when errorCode is 0 and description equals "success". Any exception, including a failed read or
 * an unparsable reply, is logged and turns into null.
 */
package kd.sihc.soefam.business.application.external.ocr;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soefam.common.constants.ocr.OcrParamConstants;
import kd.sihc.soefam.common.utils.FileServiceUtils;

public class OcrExternalService implements OcrParamConstants {

    private static final Log LOG = LogFactory.getLog(OcrExternalService.class);

    /**
     * Always uses template "OCRTEMPLATE-GATPass" and returns data.recognitionArea, so callers must
     * handle a null result.
     */
    public JSONObject identifyDocument(String formId, String imgPath) {
        String templateNumber = "OCRTEMPLATE-GATPass";
        JSONObject recognitionArea = null;
        // Try-with-resources closes the image stream on every exit, including the early return on
        // a failed reply.
        try (InputStream inputStream = FileServiceFactory.getImageFileService().getInputStream(imgPath)){
            String imageData = FileServiceUtils.getImageBase64ByIO(inputStream);
            // 处理请求参数
            Object[] reqParams = new Object[] { formId, templateNumber, imageData };
            LOG.info("OcrExternalService.distinguishOcrImage imageData : {}", imageData);
            String result = (String)DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService", "distinguishOcrImage", reqParams);
            LOG.info("OcrExternalService.distinguishOcrImage : {}", result);
            // 处理结果信息
            JSONObject resParams = JSONObject.parseObject(result);
            // A reply without errorCode fails when unboxed into int; that exception is caught
            // below and the method returns null.
            int errorCode = resParams.getInteger("errorCode");
            String description = resParams.getString("description");
            if (errorCode != 0 || !HRStringUtils.equals(description, "success")) {
                // recognitionArea has not been assigned yet, so this returns null.
                return recognitionArea;
            }
            JSONObject data = resParams.getJSONObject("data");
            recognitionArea = data.getJSONObject("recognitionArea");
        } catch (Exception e) {
            LOG.error("OcrExternalService.distinguishOcrImage fail : ", e);
        }
        return recognitionArea;

    }

    /**
     * Works like the fixed-template overload, except the caller's template number also decides
     * which part of the reply is returned.
     */
    public JSONObject identifyDocument(String formId, String imgPath, String tempNumber) {
        try (InputStream inputStream = FileServiceFactory.getImageFileService().getInputStream(imgPath)) {
            String imageData = FileServiceUtils.getImageBase64ByIO(inputStream);
            // 处理请求参数
            Object[] reqParams = new Object[] { formId, tempNumber, imageData };
            LOG.info("OcrExternalService.distinguishOcrImage imageData : {}", imageData);
            String result = (String)DispatchServiceHelper.invokeBizService("ai", "cvp",
                    "OcrService", "distinguishOcrImage", reqParams);
            LOG.info("OcrExternalService.distinguishOcrImage : {}", result);
            // 处理结果信息
            JSONObject resParams = JSONObject.parseObject(result);
            int errorCode = resParams.getInteger("errorCode");
            String description = resParams.getString("description");
            if (errorCode != 0 || !HRStringUtils.equals(description, "success")) {
                return null;
            }
            // For example, "OCRTEMPLATE-GATPass" yields data.recognitionArea and "OPM-Passport"
            // yields the whole data object. Any other template falls through to null even on a
            // successful reply.
            if (HRStringUtils.equals("OCRTEMPLATE-GATPass", tempNumber)) {
                JSONObject data = resParams.getJSONObject("data");
                return data.getJSONObject("recognitionArea");
            } else if (HRStringUtils.equals("OPM-Passport", tempNumber)) {
                return resParams.getJSONObject("data");
            }

        } catch (Exception ex) {
            LOG.error("OcrExternalService.identifyDocument unknown error", ex);
        }
        return null;
    }
}
