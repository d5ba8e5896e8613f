/*
 * Describes one message transformation: its type, the name of the class that performs it, and a
 * precedence value. A static registry lists the three built-in transformations by fully qualified
 * class name, and a static map holds transformer settings. Both are public, mutable and shared by
 * every user of the class.
 */
package com.zendanix.messaging.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This will maintain all the infomation of a Transformation object
 * like transformation type and transformation class and precedence
 * of the transformation.
 */
public class Transformation {

    /**
     * Capacity 6 is only the initial size; the static block adds three entries in the order
     * compress, RPPC, ATH.
     */
    public static final List<Transformation> transformers =  new ArrayList<Transformation>(6);
    /**
     * Starts empty, and nothing in this class fills it.
     */
    public static final Map<String,String> transformerProperties =  new HashMap<String, String>(MOMDefaults.DEFAULT_MAP_CAPACITY);
    static {
        transformers.add(new Transformation(MOMConstants.TransformationType.COMPRESS, "com.zendanix.messaging.transform.CompressBytesMessageTransformer"));
        transformers.add(new Transformation(MOMConstants.TransformationType.RPPC,     "com.zendanix.messaging.transform.RPPCMessageTransformer"));
        transformers.add(new Transformation(MOMConstants.TransformationType.ATH,      "com.zendanix.messaging.transform.ATHMessageTransformer"));
    }

    private MOMConstants.TransformationType transType;
    private String transformationClass;
    private int precedence;

    public Transformation(MOMConstants.TransformationType transType, String transformationClass, int precedence) {
        this.transType = transType;
        this.transformationClass = transformationClass;
        this.precedence = precedence;
    }

    /**
     * Leaves precedence at 0, as it is for the three built-in entries.
     */
    public Transformation(MOMConstants.TransformationType transType, String transformationClass) {
        this.transType = transType;
        this.transformationClass = transformationClass;
    }

    public String getTransformationClass() {
        return transformationClass;
    }

    public MOMConstants.TransformationType getTransType() {
        return transType;
    }

    public int getPrecedence() {
        return precedence;
    }
}
