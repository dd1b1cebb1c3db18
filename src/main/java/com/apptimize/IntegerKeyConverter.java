/*
 * Converts an Integer into a Model holding it with a null first argument, and converts back by
 * reading the Model's value.
 */
package com.apptimize;

public class IntegerKeyConverter implements Converter<Integer, Model> {
    @Override
    public Model convert(Integer num) {
        return new Model(null, num);
    }

    @Override
    public Integer reverse(Model model) {
        return model.getValue();
    }

    @Override
    public Class<Integer> getSourceType() {
        return Integer.class;
    }

    @Override
    public Class<Model> getTargetType() {
        return Model.class;
    }
}
