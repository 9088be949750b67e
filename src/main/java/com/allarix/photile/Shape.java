package com.allarix.photile;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.PointF;

/**
 * Mutable per-tile state for one shape in the grid.
 */
public class Shape {
 public float iconRotate;
 public boolean locked;
 public float iconMirrorScale;

 PointF center = new PointF();

 boolean alt = false;
 int movingState = 0;

 // when tiles swap positions, they need to know about each other
 Shape movingPartner = null;

 int numNeighbors = 4;

 /**
  * Room for up to six neighbour indices. numNeighbors says how many are used, four by default.
  */
 int[] neighbors = new int[6];
 int movingCount = 0;

 PointF moveOffset = new PointF();

 int partnerIndex = 0;

 float canvasScale = 1f;

 // icon drawn on top of the tile
 Path iconPath = null;

 boolean iconAndShape = false;

 int id;
 int touchCount = 0;

 int waveId = -1;
 int waveDist = -1;

 int count;

 int framesPerCycle;

 // current pic holders
 Bitmap pic = null;
 Bitmap storedPic = null;
 boolean dir = true;

 boolean fadeMe = false;

 boolean initialFade = false;
}
