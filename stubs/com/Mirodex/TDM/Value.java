package com.Mirodex.TDM;

/**
 * Replacement of the outside persistence framework com.Mirodex.TDM, which is not in this
 * repository: only named as a type by the generated DB classes.
 */
public class Value {
}
