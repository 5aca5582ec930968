package kd.sihc.soefam.common.constants.ocr;

/**
 * Constants shared by the classes that implement this interface.
 */
public interface OcrParamConstants {
}
