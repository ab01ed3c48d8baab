package com.fenvenix.urcap.gocator.daemon.impl;

public enum GocatorInputType {
        XYZRPY(0,6,"<html>6 Measurements (X,Y,Z,Roll,Pitch,Yaw)<br>starting at ID:"),
        PoseFeature(1,1,"Pose Feature ID:"),
        XYZ(2,3,"3 Measurements (X,Y,Z) starting with ID:"),
        PointFeature(3,1,"Point Feature ID:"),
        XYZ_Angle(4,4,"4 Measurements (X,Y,Z, and Z Angle) starting at ID:"),
        Pose_Matrix(5,12,"<html>12 Measurements (representing pose matrix)<br>starting with this ID:"),
        Single_Measurement(6,1,"Measurement ID:");

        private int index;
        private int numMeas;
        private String explain;

        GocatorInputType(int index, int numMeas, String explain){
            this.index = index;
            this.numMeas = numMeas;
            this.explain = explain;
        }

        public int getIndex(){
            return index;
        }
        public String getExplanation(){
            return explain;
        }
        public int getNumMeas(){
            return numMeas;
        }
}
