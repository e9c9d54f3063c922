/*
 * Starts the program by handing the command-line arguments to a new Grabit.
 */
package com.evriro.grabit;

import com.evriro.grabit.util.Grabit;

public class MainApp {


    public static void main(String[] args){
        Grabit grabit = new Grabit();
        grabit.run(args);
    }

}
