/*
 * Stand-in for the remote OCR service (ai/cvp OcrService; recognition engine, not rebuilt). The
 * "image" is read as text: its Base64 bytes are decoded as UTF-8 and hold either a JSON object or
 * simple "key: value" / "key=value" lines, which become the recognised fields. The reply is
 * {"errorCode":0,"description":"success","data":{fields}}, the fields under "recognitionArea" for
 * the OCRTEMPLATE-GATPass template; a file that reads as no fields gets an error reply.
 * checkCVPLicense8 stands in for the OCR licence server: it always refuses.
 */
package kd.bos.stubs.remote;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class OcrService {

    public String distinguishOcrImage(String formId, String templateNumber, String imageBase64) {
        JSONObject fields = new JSONObject();
        try {
            String text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(Base64.getMimeDecoder().decode(imageBase64))).toString().trim();
            if (text.startsWith("{")) {
                fields = JSON.parseObject(text);
            } else {
                for (String line : text.split("\\r?\\n")) {
                    int split = line.matches("[^:=]*:.*") ? line.indexOf(':') : line.indexOf('=');
                    if (split > 0) {
                        fields.put(line.substring(0, split).trim(), line.substring(split + 1).trim());
                    }
                }
            }
        } catch (CharacterCodingException | RuntimeException e) {
            fields = new JSONObject();
        }
        JSONObject reply = new JSONObject();
        if (fields == null || fields.isEmpty()) {
            reply.put("errorCode", 1);
            reply.put("description", "no text recognised in the image");
            return reply.toJSONString();
        }
        JSONObject data = fields;
        if ("OCRTEMPLATE-GATPass".equals(templateNumber) && !fields.containsKey("recognitionArea")) {
            data = new JSONObject();
            data.put("recognitionArea", fields);
        }
        reply.put("errorCode", 0);
        reply.put("description", "success");
        reply.put("data", data);
        return reply.toJSONString();
    }

    /** The licence server refuses every group and template. */
    public Boolean checkCVPLicense8(String[] groupNumbers, String[] templateNumbers) {
        return Boolean.FALSE;
    }
}
