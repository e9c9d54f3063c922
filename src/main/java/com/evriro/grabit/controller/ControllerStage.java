/*
 * Contract between the stage utility and each screen controller it manages.
 */
package com.evriro.grabit.controller;

import com.evriro.grabit.util.StageUtil;

public interface ControllerStage {

    void setStageController(StageUtil myController);
    void change(String text);

}
