/**
 * Steering helper for one unit. Every steering routine leaves its result in the shared UnitSprite
 * statics (aimVx, aimVy, aimVz, aimSpeed, aimDistance, aimCosine), and the next call reads them, so calls for
 * different units must not interleave.
 */
public final class Autopilot {
  /**
   * The unit this pilot steers. The constructor sets it, and every routine reads it. Most routines
   * reach the other routines through unit.autopilot rather than through this, so those calls land
   * on whatever pilot the unit holds.
   */
  private UnitSprite unit;
  
  /**
   * Builds a steering vector toward (tx, ty) in the UnitSprite statics. Return codes: 0 means the
   * vector was built and passed the facing check, 1 means the facing check failed, 2 means
   * rejected, 3 means a vector longer than strength (callers rescale it to strength), and 4 means
   * the unit is already at the target.
   */
  public final int aimKick(int tx, int ty, int endHeight, int apexHeight, int strength,
                            boolean checkFacing) {
    // The raw offset to the target is stored first. Every branch below then rescales these same
    // statics in place, so the direction is kept and only the length changes.
    UnitSprite.aimVx = tx - unit.posX;
    UnitSprite.aimVy = ty - unit.posY;
    UnitSprite.aimDistance = MathUtil.distance(UnitSprite.aimVx, UnitSprite.aimVy);
    // A zero distance must return here, because the cosine and the flight branches below divide by
    // aimDistance.
    if (UnitSprite.aimDistance == 0) {
      UnitSprite.aimVz = 0;
      UnitSprite.aimSpeed = 0;
      return 4;
    }
    // Cosine of the angle between the heading and the target direction, on the same 256 scale as
    // MathUtil.cosine. A target dead ahead gives about 256 and one behind gives about -256.
    UnitSprite.aimCosine = (UnitSprite.aimVx * MathUtil.cosine(unit.heading) + 
                           UnitSprite.aimVy * MathUtil.sine(unit.heading)) / 
                          UnitSprite.aimDistance;
    // The focus height at the time of the call is the launch height for the flight formulas below.
    int ballZ = Focus.focusZ;
    // Three regimes. A far target, a high ball or a high end point goes to the flight branch.
    // Anything else goes to the low branch at the bottom. Example: aimDistance at or below
    // farLimit, ballZ 20 and endHeight 0 take the low branch.
    if ((UnitSprite.aimDistance > UnitSprite.farLimit) || (ballZ > 36) || (endHeight > 36)) {
      // This is reached when the target is far or the end point is high. The other way in is a
      // near target with only ballZ above 36, which skips to a fixed apex of ballZ + 64.
      if ((UnitSprite.aimDistance > UnitSprite.farLimit) || (endHeight > 36)) {
        // With apexHeight at 36 or below, no apex is allowed. Only a far, low target can still be
        // steered flat at full distance.
        if (apexHeight <= 36) {
          // With no apex allowed, a ball already above 36 or an end point above 36 cannot be
          // reached with a flat vector, so the call is rejected.
          if ((ballZ > 36) || (endHeight > 36)) return 2;
          else {
            // In this flat case the facing limit is taken from the requested strength, because the
            // vector has not been built yet.
            if ((checkFacing) && (!meetsFacingThreshold(strength))) return 1;
            else {
              UnitSprite.aimVz = 0;
              // The vector stays equal to the raw offset, so its length is aimDistance. A caller
              // that clamps with q = (strength << 8) / aimSpeed shrinks it to exactly strength.
              UnitSprite.aimSpeed = UnitSprite.aimDistance;
              return 3;
            }
          }
        } else if ((apexHeight < ballZ) || (apexHeight < endHeight)) return 2;
      } else apexHeight = ballZ + 64;
      // Rise term from the launch height to the apex. The shift by 8 keeps it on a 256 scale after
      // the square root. The check above guarantees that apexHeight is not below ballZ or
      // endHeight, so neither square root argument is negative.
      int climb = MathUtil.sqrt((apexHeight - ballZ) << 8);
      // The rise term plus the fall term from the apex down to endHeight, scaled by SCALE_B/256.
      // This is the flight time that the horizontal offset is divided by.
      int t = (climb + MathUtil.sqrt((apexHeight - endHeight) << 8)) * UnitSprite.SCALE_B >> 8;
      // Shifting left by 8 before dividing keeps the 1/256 precision, so the horizontal velocity
      // equals offset * 256 / t.
      UnitSprite.aimVx = (UnitSprite.aimVx << 8) / t;
      UnitSprite.aimVy = (UnitSprite.aimVy << 8) / t;
      // The vertical velocity depends only on the rise term, so the same apex gives the same
      // launch lift whatever the distance.
      UnitSprite.aimVz = climb * UnitSprite.SCALE_A >> 8;
      // This is the full 3D length, and the strength limit below is compared against it.
      UnitSprite.aimSpeed = MathUtil.length3(UnitSprite.aimVx, UnitSprite.aimVy, UnitSprite.aimVz);
      // Exceeds the launch strength. Code 3 tells the caller to clamp the vector to strength
      // itself.
      if (UnitSprite.aimSpeed > strength) {
        if ((checkFacing) && (!meetsFacingThreshold(strength))) return 1;
        else return 3;
      }
    } else {
      // Near but beyond nearLimit: the horizontal speed is sqrt(16 * aimDistance + offsetA) -
      // offsetB, and the lift is fixed at 42.
      if (UnitSprite.aimDistance > UnitSprite.nearLimit) {
        // q is the wanted horizontal speed divided by aimDistance on a 256 scale. Multiplying each
        // component by q and shifting by 8 rescales the offset to that speed.
        int q = ((MathUtil.sqrt(UnitSprite.aimDistance * 16 + UnitSprite.offsetA) - 
                  UnitSprite.offsetB) << 8) / 
                UnitSprite.aimDistance;
        UnitSprite.aimVx = (UnitSprite.aimVx * q) >> 8;
        UnitSprite.aimVy = (UnitSprite.aimVy * q) >> 8;
        UnitSprite.aimVz = 42;
        UnitSprite.aimSpeed = 
            MathUtil.length3(UnitSprite.aimVx, UnitSprite.aimVy, UnitSprite.aimVz);
      } else {
        // Within nearLimit the vector is flat. Example: aimDistance 1024 gives sqrt(16384 + 16384)
        // = 181, then q = (181 << 8) / 1024 = 45, so each component becomes about 45/256 of the
        // offset.
        UnitSprite.aimSpeed = MathUtil.sqrt(UnitSprite.aimDistance * 16 + 16384);
        int q = (UnitSprite.aimSpeed << 8) / UnitSprite.aimDistance;
        UnitSprite.aimVx = (UnitSprite.aimVx * q) >> 8;
        UnitSprite.aimVy = (UnitSprite.aimVy * q) >> 8;
        UnitSprite.aimVz = 0;
      }
    }
    // Final facing gate uses the length actually produced, not strength.
    if ((checkFacing) && (!meetsFacingThreshold(UnitSprite.aimSpeed))) return 1;
    // Code 0 also means the facing gate passed, or that it was skipped when checkFacing is false.
    return 0;
  }

  // Result is cached per frame and unit.
  private boolean canPlayBall() {
    // In a new frame the stored frame number is replaced and the result recomputed. Within the
    // same frame, a call for the same unit returns the stored result. A call for another unit
    // overwrites the cache, so only one unit is held at a time.
    if (UnitSprite.reachCheckFrame != GameCanvas.frameCounter) 
      UnitSprite.reachCheckFrame = GameCanvas.frameCounter;
    else if (UnitSprite.reachCheckUnit == unit) return UnitSprite.reachCheckResult;
    // The owner is recorded before the result is computed, so a later call in this frame for the
    // same unit takes the cached path.
    UnitSprite.reachCheckUnit = unit;
    // A pause, or a unit the camera is held on, blocks every maneuver.
    if ((GameCanvas.bannerTimer != 0) || (GameEngine.followedUnit != null)) UnitSprite.reachCheckResult = false;
    else { 
      // While some unit holds the focus, only that unit passes.
      if (Focus.focusUnit != null) UnitSprite.reachCheckResult = (Focus.focusUnit == unit);
      else {
        // With a loose ball, reach is 646 when the dot product of (dx, dy) with the ball velocity
        // is positive. Otherwise it grows by 15 times the ball's horizontal speed. Example: speed
        // 20 gives 646 + 300 = 946.
        if ((unit.dx * Focus.velocityX + unit.dy * Focus.velocityY) > 0) 
          UnitSprite.reachCheckResult = (unit.dist <= 646);
        else 
          UnitSprite.reachCheckResult = 
              unit.dist <= 646 + MathUtil.distance(Focus.velocityX, Focus.velocityY) * 15;
      }
    }
    return UnitSprite.reachCheckResult;
  }

  /**
   * Checks whether any active unit in the 11-slot block starting at 11 - slot would cut the
   * current steering path within budget. Reads aimVx, aimVy, aimSpeed and aimDistance left by aimKick, so it
   * must run right after it.
   */
  public final boolean isPathClear(int budget) {
    // m is the number of steps the ball needs to cover aimDistance at aimSpeed. aimSpeed must be
    // nonzero here.
    int m = UnitSprite.aimDistance / UnitSprite.aimSpeed;
    // This is the quadratic coefficient of the meeting-time equation, set against a pursuer speed
    // of 111. It is positive when the ball is faster than 111.
    int w = ((UnitSprite.aimSpeed * UnitSprite.aimSpeed) - 111 * 111) >> 8;
    int i;
    // The scan covers the 11 slots of the other block. Example: slotOffset 0 scans slots 11 to 21,
    // and slotOffset 11 scans slots 0 to 10.
    int u = ((i = 11 - unit.slotOffset) + 11);
    while (i != u) {
      UnitSprite ui = GameEngine.unitSlots[i];
      if (!ui.inactive) {
        int ax = ui.posX - unit.posX;
        int ay = ui.posY - unit.posY;
        // b is half the linear term. It is the projection of the opponent offset on the ball
        // velocity, plus a 240 reach radius times the 111 speed, all on a 256 scale.
        int b = (ax * UnitSprite.aimVx + ay * UnitSprite.aimVy + (240 * 111)) >> 8;
        // A negative b with positive w means the opponent can never close in, so that case skips
        // the root solving.
        if ((b >= 0) || (w <= 0)) {
          // This is the constant term. It turns negative when the opponent is already within 240
          // of the unit.
          int d = ((ax * ax + ay * ay) - (240 * 240)) >> 8;
          int t;
          // With w zero the equation is linear, giving t = d / (2b). A zero b leaves no solution,
          // so that opponent is skipped.
          if (w == 0) {
            if (b == 0) {
              i++;
              continue;
            }
            t = d / (b << 1);
          } else {
            int s;
            // A negative discriminant means the opponent never comes within reach of the ball's
            // path.
            if ((s = b * b - w * d) < 0) {
              i++;
              continue;
            }
            // The smaller root is the first moment the opponent can touch the ball.
            t = (b - MathUtil.sqrt(s)) / w;
          }
          // The path is blocked when the opponent arrives less than budget/111 steps after the
          // ball's travel time. Example: m 10, t 15 and budget 1024 give 5 * 111 = 555, which is
          // below 1024, so the result is false.
          if ((t - m) * 111 < budget) return false;
        }
      }
      i++;
    }
    return true;
  }

  private boolean meetsFacingThreshold(int strength) {
    // Below strength 170 there is no facing limit at all.
    if (strength < 170) return true;
    
    int minCosine;
    // Above 355 the wide limit applies. From 214 to 355 the loose limit is raised linearly by
    // SPEED_RATIO/256 per unit. Example: 300 adds (87 * SPEED_RATIO) >> 8.
    if (strength > 355) minCosine = UnitSprite.MAX_SPEED;
    else {
      minCosine = UnitSprite.SIDE_OFFSET;
      if (strength > 213) minCosine += (strength - 213) * UnitSprite.SPEED_RATIO >> 8;
    }
    // This reads aimCosine as last computed by aimKick. Calling it before aimKick has run for the
    // current target compares against a stale cosine.
    if (UnitSprite.aimCosine >= minCosine) return true;
    return false;
  }

  /**
   * Turns the vector in the aim statics into an action mode. In most states it can first shift the
   * unit toward the predicted ball. It then copies the vector into kickX/Y/Z and starts the
   * action. It returns false when no mode fits, when the ball is too high or when the ball is out
   * of reach.
   */
  private boolean chooseManeuver(int phase) {
    int newMode;
    // For states 5 and 25, and likewise 35 and 10, the mode is fixed and the position adjustment
    // and reach test are skipped.
    if ((unit.state == 5) || (unit.state == 25)) newMode = 26;
    else if ((unit.state == 35) || (unit.state == 10)) {
      // A soft, low vector (speed at most 355 and lift at most 42) gets mode 12, and anything
      // stronger or higher gets mode 11.
      if ((UnitSprite.aimSpeed <= 355) && (UnitSprite.aimVz <= 42)) newMode = 12;
      else newMode = 11;
    } else {
      int ca = MathUtil.cosine(unit.heading);
      int sa = MathUtil.sine(unit.heading);
      boolean overheadKick = false;
      // The overhead kick check only runs beyond x = ±4480, and only when the target lies behind
      // the unit along X.
      if ((unit.posX <= -4480) || (unit.posX >= 4480)) 
        if (unit.spriteModel.canDo(35))
          if ((unit.stats[0] + unit.stats[1] >= 28) && (UnitSprite.aimSpeed > 355) &&
              !((ca >= 0) ^ (UnitSprite.aimVx < 0))) {
            // This prediction is 6 steps ahead, matching steps = 6 below. If the overhead kick is
            // chosen, the reach test at the end uses Focus.predictedX/Y from this call.
            Focus.predict(6);
            overheadKick = (Focus.predictedZ >= 428) && (Focus.predictedZ <= 481);
          }
      int steps;
      if (overheadKick) {
        newMode = 19;
        steps = 6;
      } else {
        boolean header = false;
        if ((unit.spriteModel.canDo(25)) && (unit.spriteModel.canDo(26))) 
          if ((ca * Focus.velocityX + sa * Focus.velocityY) > 0) ; else { 
            // The header is only considered when the heading does not point along the ball's
            // velocity, since a positive dot product takes the empty branch.
            Focus.predict(3);
            if ((Focus.predictedZ >= 428) && (Focus.predictedZ <= 481)) {
              // The cap starts at the ball's own speed. The bonus is 71 when kickX points against
              // the heading's x direction and the heading is within a factor of 2 of the x axis,
              // and 142 otherwise, with a ceiling of 355. Example: speed 100 with the smaller
              // bonus gives 171.
              int bb = MathUtil.length3(Focus.velocityX, Focus.velocityY, Focus.velocityZ);
              if (!((ca >= 0) ^ (unit.kickX < 0))) {
                if (MathUtil.absValue(sa) < MathUtil.absValue(ca << 1)) bb += 142 >> 1;
                else bb += 142;
              } else bb += 142;
              if (bb > 355) bb = 355;
              // A vector faster than the cap is shortened in all three components. Example:
              // aimSpeed 300 with cap 171 gives q = 43776 / 300 = 145.
              if (UnitSprite.aimSpeed > bb) {
                int q = (bb << 8) / UnitSprite.aimSpeed;
                UnitSprite.aimVx = (UnitSprite.aimVx * q) >> 8;
                UnitSprite.aimVy = (UnitSprite.aimVy * q) >> 8;
                UnitSprite.aimVz = (UnitSprite.aimVz * q) >> 8;
                UnitSprite.aimSpeed = bb;
              }
              header = true;
            }
          } 
        if (header) {
          newMode = 16;
          steps = 3;
        } else {
          boolean jumpingHeader = false;
          if ((unit.spriteModel.canDo(24)) && (unit.spriteModel.canDo(27))) 
            if ((ca * Focus.velocityX + sa * Focus.velocityY) > 0) ; else { 
              // This 3-step prediction replaces any earlier one, so the reach test uses it if this
              // mode wins.
              Focus.predict(3);
              // Same as the header, but for the higher band 481..552.
              if ((Focus.predictedZ >= 481) && (Focus.predictedZ <= 552)) {
                // The same speed cap rule as the header, including the 355 ceiling.
                int bb = MathUtil.length3(Focus.velocityX, Focus.velocityY, Focus.velocityZ);
                if (!((ca >= 0) ^ (unit.kickX < 0))) {
                  if (MathUtil.absValue(sa) < MathUtil.absValue(ca << 1)) bb += 142 >> 1;
                  else bb += 142;
                } else bb += 142;
                if (bb > 355) bb = 355;
                if (UnitSprite.aimSpeed > bb) {
                  int q = (bb << 8) / UnitSprite.aimSpeed;
                  UnitSprite.aimVx = (UnitSprite.aimVx * q) >> 8;
                  UnitSprite.aimVy = (UnitSprite.aimVy * q) >> 8;
                  UnitSprite.aimVz = (UnitSprite.aimVz * q) >> 8;
                  UnitSprite.aimSpeed = bb;
                }
                jumpingHeader = true;
              }
            } 
          if (jumpingHeader) {
            newMode = 17;
            steps = 3;
          } else {
            boolean volley = false;
            // A volley needs a strong vector whose x direction agrees with the heading's x
            // direction, and a ball 142 to 321 high after 3 steps.
            if ((UnitSprite.aimSpeed > 355) && !((ca >= 0) ^ (UnitSprite.aimVx > 0))) {
              if (!unit.spriteModel.canDo(34)) ;
              else {
                Focus.predict(3);
                if ((Focus.predictedZ >= 142) && (Focus.predictedZ <= 321)) volley = true;
              } 
            }
            if (volley) {
              newMode = 18;
              steps = 3;
            } else {
              // Lofted vector: pick the mode by whether the horizontal direction is ahead,
              // sideways or behind, compared against MAX_SPEED.
              if (UnitSprite.aimVz > 42) {
                // as is the horizontal vector's dot product with the heading, and mm its length.
                // Comparing as against mm times a 256 scale limit tests the cosine without a
                // division.
                int as = UnitSprite.aimVx * ca + UnitSprite.aimVy * sa;
                int mm = MathUtil.distance(UnitSprite.aimVx, UnitSprite.aimVy);
                // Compares as against mm * MAX_SPEED, on the same 256 scale as approach.
                if (as > mm * UnitSprite.MAX_SPEED) {
                  if ((UnitSprite.aimSpeed < 355) && (unit.spriteModel.canDo(19))) {
                    newMode = 7;
                    steps = 4;
                  } else if (unit.spriteModel.canDo(11)) {
                    newMode = 5;
                    steps = 3;
                  } else return false;
                } else {
                  if (as < -mm * UnitSprite.MAX_SPEED) return false;
                  // Mode 8 also needs the heading close to the x axis, meaning |sine| under half
                  // of |cosine|, and both moves 20 and 21 available.
                  if ((UnitSprite.aimSpeed < 355) && 
                      (MathUtil.absValue(sa) < MathUtil.absValue(ca >> 1)) && 
                      (unit.spriteModel.canDo(20)) &&
                      (unit.spriteModel.canDo(21))) {
                    newMode = 8;
                    steps = 5;
                  } else if ((unit.spriteModel.canDo(17)) && 
                             (unit.spriteModel.canDo(18))) {
                    newMode = 6;
                    steps = 4;
                  } else return false;
                }
              } else {
                // A flat vector becomes mode 9 when the unit moves faster than 33 and can do move
                // 10. Otherwise it becomes mode 15 if move 9 is available.
                if ((unit.speed > 33) && (unit.spriteModel.canDo(10))) {
                  newMode = 9;
                  steps = 1;
                } else if (unit.spriteModel.canDo(9)) {
                  newMode = 15;
                  steps = 1;
                } else return false;
              }
              // The prediction for the chosen step count both rejects a ball above 142 and
              // supplies the point for the reach test below.
              Focus.predict(steps);
              if (Focus.predictedZ > 142) return false;
            } 
          }
        } 
      } 
      int s = unit.posX;
      int t = unit.posY;
      // Modes up to 13 move the unit first. The move table offsets for the given steps are summed
      // and rotated by the heading, so the reach test below starts from where the unit will be.
      if (newMode <= 13) {
        // Offset of the move pattern, rotated into the unit's heading.
        int ox = 0;
        int oy = 0;
        // Each row of the pattern holds an x and a y offset. The first steps rows are summed into
        // the displacement the move makes before contact.
        short[][] movePattern = UnitSprite.actionSteps[newMode];
        for (int i = 0; i < steps; i++) {
          ox += movePattern[i][0];
          oy += movePattern[i][1];
        }
        // This is a standard rotation by the heading on the 256 scale. Example: heading with
        // cosine 256 and sine 0 adds ox to x and oy to y unchanged.
        s += (ca * ox - sa * oy) >> 8;
        t += (sa * ox + ca * oy) >> 8;
      }
      // The offset runs from the unit's expected contact position to the ball point from the most
      // recent Focus.predict call in this method.
      int cc = Focus.predictedX - s;
      int cn = Focus.predictedY - t;
      int slack;
      // A ball behind the contact position must be within half the usual slack of 240.
      if ((cc * ca + cn * sa) < 0) slack = 240 >> 1;
      else slack = 240;
      int ds;
      // When the gap exceeds slack - 20, the unit is moved along the offset so the gap shrinks to
      // about slack - 20. A gap beyond slack + 150 fails instead. Example: slack 240 and ds 300
      // give q = 20480 / 300 = 68, which moves the unit about 80.
      if ((ds = MathUtil.distance(cc, cn)) > slack - 20) {
        if (ds > slack + 150) return false;
        int q = ((ds - slack + 20) << 8) / ds;
        unit.posX += (cc * q) >> 8;
        unit.posY += (cn * q) >> 8;
        unit.updateDistance();
      }
    } 
    // The action reads the kick vector from the unit, so the shared statics may be reused after
    // this call.
    unit.kickX = UnitSprite.aimVx;
    unit.kickY = UnitSprite.aimVy;
    unit.kickZ = UnitSprite.aimVz;
    ActorUpdater.setAction(38, newMode, phase, unit);
    return true;
  }

  /**
   * Scans this side's queue for a mate to pass to. The first mate with aimKick code 0, a clear
   * path and (in non-strict mode) a cosine above ACCEL_RATE is returned at once. Otherwise a
   * fallback candidate is kept, its vector is written back into the aim statics and it is
   * returned, or null when none qualified.
   */
  public final UnitSprite findPassTarget(int apexHeight, int strength, boolean strict, boolean checkFacing) {
    UnitSprite best = null;
    int bestDist = 0x7fffff;
    boolean bestClear = false;
    int bestX = 0;
    int bestY = 0;
    int bestZ = 0;
    int bestRange = 0;
    // sideQueue holds slot indices in scan order for this side.
    byte[] slots = GameEngine.sideQueue[unit.side];
    for (int n = 0; n < 11; n++) {
      UnitSprite mate;
      // In strict mode the scan stops at the unit itself, so only mates queued before it are
      // tried.
      if ((mate = GameEngine.unitSlots[slots[n]]) == unit) {
        if (strict) break;
      } else {
        // An inactive slot ends the whole scan, not just that mate.
        if (mate.inactive) break;
        if (mate.state == 29) continue;
        if ((strict) && ((mate.status & 1) != 0)) continue;
        // Mates whose lead point lies outside x ±13440 or y ±8704 are skipped.
        if ((mate.leadX > 13440) || (mate.leadX < -13440) || (mate.leadY > 8704) || (mate.leadY < -8704)) continue;
        int code;
        if ((code = aimKick(mate.leadX, mate.leadY, 0, apexHeight, strength, checkFacing)) == 0) {
          boolean clear;
          // Non-strict mode also requires the unit to be facing the mate more than ACCEL_RATE.
          if ((clear = isPathClear(1024)) && ((strict) || (UnitSprite.aimCosine > UnitSprite.ACCEL_RATE))) {
            return mate;
          }
          // Once a clear candidate is stored, nothing replaces it. Before that, a clear candidate
          // replaces any stored one. In non-strict mode a nearer one also does. In strict mode
          // only clear candidates are ever stored.
          if ((!bestClear) && ((clear) || (!strict) && (UnitSprite.aimDistance < bestDist))) {
            best = mate;
            bestDist = UnitSprite.aimDistance;
            bestClear = clear;
            bestX = UnitSprite.aimVx;
            bestY = UnitSprite.aimVy;
            bestZ = UnitSprite.aimVz;
            bestRange = UnitSprite.aimSpeed;
          }
        } else if (code == 3) {
          // Code 3 candidates are only used in non-strict mode and never count as clear, so a
          // later clear code 0 candidate still replaces them.
          if ((!bestClear) && (!strict) && (UnitSprite.aimDistance < bestDist)) {
            best = mate;
            bestDist = UnitSprite.aimDistance;
            // Code 3 candidates are stored already clamped to strength.
            int q = (strength << 8) / UnitSprite.aimSpeed;
            bestX = (UnitSprite.aimVx * q) >> 8;
            bestY = (UnitSprite.aimVy * q) >> 8;
            bestZ = (UnitSprite.aimVz * q) >> 8;
            bestRange = strength;
          }
        }
      }
    }

    // With no candidate the statics keep the last aimKick output.
    if (best != null) {
      // The scan ran aimKick for every mate, so the statics hold the last mate's result. They are
      // overwritten with the stored candidate's vector.
      UnitSprite.aimVx = bestX;
      UnitSprite.aimVy = bestY;
      UnitSprite.aimVz = bestZ;
      UnitSprite.aimSpeed = bestRange;
    }
    return best;
  }

  public Autopilot(UnitSprite r) {
    unit = r;
  }
  
  /**
   * Kicks with the given horizontal vector and no lift, with phase fixed at 24.
   */
  public final boolean setVelocityTo(int aimX, int aimY) {
    // All entry points first check the per-frame may-play-the-ball flag. Without it no maneuver
    // starts.
    if (!unit.autopilot.canPlayBall()) return false;
    UnitSprite.aimVx = aimX;
    UnitSprite.aimVy = aimY;
    UnitSprite.aimVz = 0;
    UnitSprite.aimSpeed = MathUtil.length3(aimX, aimY, 0);
    return unit.autopilot.chooseManeuver(24);
  } 

  public final boolean setVelocityAt(int aimZ, int strength, int phase) {
    if (!unit.autopilot.canPlayBall()) return false;
    int r;
    // A target height at or below the focus gives a flat kick with the whole strength horizontal.
    if (aimZ <= Focus.focusZ) {
      r = strength;
      UnitSprite.aimVz = 0;
    } else {
      // The height difference times 16 is the vertical share of strength squared. Example: 100
      // above the focus gives px2 = 1600, aimVz = 40, and r = sqrt(65536 - 1600) = 252 for
      // strength 256.
      int px2 = (aimZ - Focus.focusZ) << 3 << 1;
      // aimZ must keep px2 at or below strength squared, or the square root argument is negative.
      r = MathUtil.sqrt(strength * strength - px2);
      UnitSprite.aimVz = MathUtil.sqrt(px2);
    }
    // The horizontal part follows the heading, scaled from the 256 scale cosine and sine down to
    // r.
    UnitSprite.aimVx = (r * MathUtil.cosine(unit.heading)) >> 8;
    UnitSprite.aimVy = (r * MathUtil.sine(unit.heading)) >> 8;
    // aimSpeed is the requested strength, which the horizontal share r and the lift aimVz together
    // make up.
    UnitSprite.aimSpeed = strength;
    return unit.autopilot.chooseManeuver(phase);
  } 

  /**
   * Searches pitch cells on this side for the farthest reachable point in the facing cone and
   * steers there at a height chosen from the unit's status and focus height.
   */
  public final boolean loftToBestCell(int phase, boolean pursuitFlag) {
    if (!unit.autopilot.canPlayBall()) return false;
    int apexHeight, strength;
    // Status bit 1 gives the highest and strongest loft. A ball above 428 gets a lower apex and
    // strength 256. All other cases use apex 1100 and strength 355.
    if ((unit.status & 1) != 0) {
      apexHeight = 2000;
      strength = 512;
    } else if (Focus.focusZ > 428) {
      apexHeight = 950;
      strength = 256;
    } else {
      apexHeight = 1100;
      strength = 355;
    }
    int climb = MathUtil.sqrt((apexHeight - Focus.focusZ) << 8);
    // Same flight time as in aimKick, with 499 as the end height.
    int t = ((climb + MathUtil.sqrt((apexHeight - 499) << 8)) * UnitSprite.SCALE_B) >> 8;
    // g2 is the launch lift, ground is the horizontal speed left over from strength, and reach is
    // how far the ball travels along the ground. strength must be at least g2 here, or the square
    // root argument turns negative.
    int g2 = (climb * UnitSprite.SCALE_A) >> 8;
    int ground = MathUtil.sqrt(strength * strength - g2 * g2);
    int reach = (t * ground) >> 8;
    short highColumnLimit;
    short lowColumnLimit;
    short bestColumn;
    int skipCell1;
    int skipCell2;
    // The limits start at the far end of the short range so the first cell passes, 32767 below for
    // side 0 and above for side 1. Side 0 keeps cells with higher weights, and side 1 keeps cells
    // with lower weights.
    if (unit.side == 0) {
      highColumnLimit = -32767;
      lowColumnLimit = -32767;
      bestColumn = -32767;
      skipCell1 = 225;
      skipCell2 = 257;
    } else {
      highColumnLimit = 32767;
      lowColumnLimit = 32767;
      bestColumn = 32767;
      skipCell1 = 254;
      skipCell2 = 286;
    }
    int bestX = 0;
    int bestY = 0;
    int bestRange = 0;
    int ca = MathUtil.cosine(unit.heading);
    int sa = MathUtil.sine(unit.heading);
    // Cells 32 to 479 cover rows 1 to 14 of a 32-wide grid. The column is the low 5 bits of the
    // cell number.
    for (int h = 32; h < 480; h++) {
      if (h == skipCell1) continue;
      if (h == skipCell2) continue;
      short column = (short)(h & 31);
      if ((column == 0) || (column == 31)) continue;
      // The weight is the cell's influence value plus 512, truncated to a short.
      short weight = (short)(GameEngine.influenceMap[h] + 512);
      // A candidate must beat the limit for its side of bestColumn. After a pick, the high limit
      // becomes 3/4 and the low limit 4/3 of the picked weight. Example: weight 600 gives limits
      // 450 and 800.
      if (((unit.side == 0) && (((column >= bestColumn) && (weight > highColumnLimit)) || 
                                    ((column <= bestColumn) && (weight > lowColumnLimit)))) || 
          ((unit.side == 1) && (((column <= bestColumn) && (weight < lowColumnLimit)) || 
                                    ((column >= bestColumn) && (weight < highColumnLimit))))) {
        // cellCenter writes GameEngine.cellX/cellY, which are read right after.
        GameEngine.cellCenter(h);
        int tx = GameEngine.cellX - unit.posX;
        int ty = GameEngine.cellY - unit.posY;
        int dd;
        if ((dd = MathUtil.distance(tx, ty)) < reach) {
          int coneLimit;
          if (pursuitFlag) coneLimit = UnitSprite.TURN_RATE;
          else coneLimit = UnitSprite.SIDE_OFFSET;
          // The dot product exceeding dd times coneLimit means the cell lies in the facing cone,
          // with coneLimit on the 256 cosine scale.
          if (tx * ca + ty * sa > dd * coneLimit) {
            highColumnLimit = (short)((weight * 3) / 4);
            lowColumnLimit = (short)((weight << 2) / 3);
            bestColumn = column;
            bestX = tx;
            bestY = ty;
            bestRange = dd;
          }
        }
      }
    }

    // bestRange stays 0 when no cell passed both the reach and the cone tests.
    if (bestRange == 0) return false;

    boolean steerFlag = true;
    // Outside pursuit, aimKick only serves as a filter. The computed vector replaces its output
    // whenever it does not return 0.
    if (!pursuitFlag) 
      steerFlag = (unit.autopilot.aimKick(unit.posX + bestX, unit.posY + bestY, 481, apexHeight, 
                                                strength, false) != 0);
    if (steerFlag) {
      // The vector points to the chosen cell with horizontal speed ground, lift g2 and total
      // length strength.
      int q = (ground << 8) / bestRange;
      UnitSprite.aimVx = (bestX * q) >> 8;
      UnitSprite.aimVy = (bestY * q) >> 8;
      UnitSprite.aimVz = g2;
      UnitSprite.aimSpeed = strength;
    }
    return unit.autopilot.chooseManeuver(phase);
  } 

  public final boolean tryStopBall(int phase) {
    // Only a unit with flag bit 4 can stop the ball. This path skips the canPlayBall check.
    if ((unit.flagsMask & 4) != 0) {
      // The ball can only be stopped while it moves at 256 or slower.
      if (MathUtil.distance(Focus.velocityX, Focus.velocityY) > 256) return false;

      // The kick vector is zeroed before Focus.kick, so the kick carries no velocity.
      unit.targetSpeed = 0;
      unit.kickX = 0;
      unit.kickY = 0;
      unit.kickZ = 0;
      Focus.kick(unit, false);
      unit.requestAction(phase, true);
      return true;
    }
    return false;
  }

  public final boolean passTo(UnitSprite u, int apexHeight, int strength, 
                                      boolean requireClear, int phase) {
    if (!unit.autopilot.canPlayBall()) return false;
    // With no mate or the unit itself as target, the call falls through to the fallback unless
    // requireClear forbids it.
    if ((u != null) && (u != unit)) {
      int code = unit.autopilot.aimKick(u.leadX, u.leadY, 0, apexHeight, strength, true);
      if (code == 0) {
        // requireClear demands a clear path. Either a blocked path or a failed maneuver gives
        // false.
        if ((requireClear) && (!unit.autopilot.isPathClear(1024)) ||
            !unit.autopilot.chooseManeuver(phase)) return false;
        return true;
      } else {
        // With requireClear, any nonzero code fails. Without it, codes 1, 2 and 4 fall through to
        // the fallback kick below.
        if (requireClear) return false;
        if (code == 3) {
          // Code 3 leaves a vector longer than strength. Scaling by strength / aimSpeed brings it
          // back to strength.
          int q = (strength << 8) / UnitSprite.aimSpeed;
          UnitSprite.aimVx = (UnitSprite.aimVx * q) >> 8;
          UnitSprite.aimVy = (UnitSprite.aimVy * q) >> 8;
          UnitSprite.aimVz = (UnitSprite.aimVz * q) >> 8;
          UnitSprite.aimSpeed = strength;
          return unit.autopilot.chooseManeuver(phase);
        }
      }
    } else if (requireClear) return false;

    // Fallback: a kick along the heading at strength 256. With aimZ 0 it is flat whenever focusZ
    // is not negative.
    return setVelocityAt(0, 256, phase);
  }

  public final boolean passIntoSpace(UnitSprite u, boolean requireBetter, int phase) {
    if (!unit.autopilot.canPlayBall()) return false;
    int tx, ty;
    // The grid is laid out around the mate's current position, or around the unit's own position
    // when there is no mate.
    if ((u != null) && (u != unit)) {
      tx = u.posX;
      ty = u.posY;
    } else {
      if (requireBetter) return false;
      tx = unit.posX;
      ty = unit.posY;
    }
    int sx;
    // The first grid column is 1792 ahead in the side's attacking x direction, which is +x for
    // side 0. The rows start 1536 to one side of ty.
    if (unit.side == 0) sx = tx + 1792;
    else sx = tx - 1792;
    // Each row then steps 768 toward negative y, giving offsets +1536, +768, 0, -768 and -1536
    // before clamping.
    int ty2 = ty + 1536;
    int bestX = 0;
    int bestY = 0;
    int bestRank = -8388607;
    // Scan a 3x5 grid of candidate points ahead of the target.
    for (int ylevel = 0; ylevel < 3; ylevel++) {
      int y = ty2;
      for (int xlevel = 0; xlevel < 5; xlevel++) {
        // The clamp writes back into sx, so later columns on this side also start from 11904 and
        // then move on by 768.
        if ((unit.side == 0) && (sx > 11904)) 
          sx = 11904;
        else if ((unit.side == 1) && (sx < -11904)) 
          sx = -11904;
        if (y > 7168) y = 7168;
        else if (y < -7168) y = -7168;
        int curDist = MathUtil.distance(sx - unit.posX, y - unit.posY);
        int targetDist = MathUtil.distance(sx - tx, y - ty);
        // A point qualifies when it is farther from the passer than from the mate and a flat,
        // facing-checked aimKick at strength 256 returns 0. That aimKick call also sets the
        // statics used just below.
        if ((curDist > targetDist) && 
            (unit.autopilot.aimKick(sx, y, 0, 0, 256, true) == 0)) {
          Autopilot pilot = unit.autopilot;
          int rank = 0x7fffff;
          // The same interception test as isPathClear. The rank becomes the earliest interception
          // time or the nearest opponent distance in steps of 111, whichever is lower.
          int w = ((UnitSprite.aimSpeed * UnitSprite.aimSpeed) - 111 * 111) >> 8;
          UnitSprite uu;
          for (int i = 11 - pilot.unit.slotOffset, end = i + 11; i != end; i++) {
            if (!(uu = GameEngine.unitSlots[i]).inactive) {
              int cr;
              // The nearest opponent distance to the point, in steps of 111, is the first cap on
              // rank.
              if ((cr = MathUtil.distance(sx - uu.posX, y - uu.posY) / 111) < rank) rank = cr;

              int ux = uu.posX - pilot.unit.posX;
              int uy = uu.posY - pilot.unit.posY;
              int b = (ux * UnitSprite.aimVx + uy * UnitSprite.aimVy + (240 * 111)) >> 8;
              // Same skip rule as isPathClear: with b negative and w positive, there is no future
              // meeting.
              if ((b < 0) && (w > 0)) continue;
              int d = ((ux * ux + uy * uy) - (240 * 240)) >> 8;
              int t;
              if (w == 0) {
                if (b == 0) continue;
                t = d / (b << 1);
              } else {
                int s;
                if ((s = b * b - w * d) < 0) continue;
                t = (b - MathUtil.sqrt(s)) / w;
              }
              // Only meeting times after the kick lower the rank.
              if ((t > 0) && (t < rank)) rank = t;
            }
          }
          // The larger of the mate's run time (targetDist / 83) and the ball's flight steps is
          // subtracted. Example: rank 20, targetDist 1660 and a flight of 2000 / 250 = 8 steps
          // give 20 - 20 = 0.
          rank -= MathUtil.max(targetDist / 83, UnitSprite.aimDistance / UnitSprite.aimSpeed);
          // With >=, a later grid point wins a tie.
          if (rank >= bestRank) {
            bestRank = rank;
            bestX = sx;
            bestY = y;
          }
        }
        y -= 768;
      }
      if (unit.side == 0) sx += 768;
      else sx -= 768;
    }
    
    // requireBetter demands a strictly positive best rank.
    if ((requireBetter) && (bestRank <= 0)) return false;
    
    // bestRank keeps its start value only when no grid point qualified.
    if (bestRank != -8388607) {
      int code;
      // aimKick runs again on the chosen point because the scan left the statics from the last
      // point tested.
      if ((code = unit.autopilot.aimKick(bestX, bestY, 0, 0, 256, true)) == 0) {
        if (unit.autopilot.chooseManeuver(phase)) {
          // Remember the space point as the mate's run for followRun, but only when a real target
          // was given.
          if (u != null) {
            UnitSprite.runPoint[0] = bestX;
            UnitSprite.runPoint[1] = bestY;
            UnitSprite.runningUnit = u;
          }
          return true;
        }
        return false;
      }
      
      if (requireBetter) return false;
      
      if (code == 3) {
        // Clamps a code 3 vector to strength 256, the same way as passTo.
        int q = (256 << 8) / UnitSprite.aimSpeed;
        UnitSprite.aimVx = (UnitSprite.aimVx * q) >> 8;
        UnitSprite.aimVy = (UnitSprite.aimVy * q) >> 8;
        UnitSprite.aimVz = (UnitSprite.aimVz * q) >> 8;
        UnitSprite.aimSpeed = 256;
        return unit.autopilot.chooseManeuver(phase);
      }
    }
    // requireBetter is passed on as requireClear, so the fallback pass also refuses a blocked or
    // failed aim.
    return passTo(u, 0, 256, requireBetter, phase);
  }

  public final boolean passToOpenMate(int apexHeight, int strength, int passMode, int phase) {
    if (!unit.autopilot.canPlayBall()) return false;
    // passMode 2 searches in strict mode. Any nonzero value forbids the fallback move.
    if (unit.autopilot.findPassTarget(apexHeight, strength, passMode == 2, true) != null)
      return unit.autopilot.chooseManeuver(phase);

    // After a failed search, passMode 1 or 2 returns false, while 0 falls back to a flat kick
    // along the heading.
    if (passMode != 0) return false;

    return setVelocityAt(0, 256, phase);
  } 

  public final boolean tryLongBall(int phase) {
    if (!unit.autopilot.canPlayBall()) return false;
    // Long ball: apex 900, strength 398, end height 499 and no facing check, aimed at this side's
    // cross target or a fixed point.
    int res;
    if ((GameEngine.crossTargets[unit.side] == null) || 
        (GameEngine.crossTargets[unit.side] == unit)) {
      // With no other cross target, head to a fixed point at x = ±10624 on this side.
      int lx = unit.side == 0 ? 10624 : -10624;
      res = 
          unit.autopilot.aimKick(lx, 0, 499, 900, 398, false);
    } else {
      res = 
          unit.autopilot.aimKick(GameEngine.crossTargets[unit.side].leadX, 
                                       GameEngine.crossTargets[unit.side].leadY, 499, 900, 398, 
                                       false);
    }
    // Code 3 is clamped to 398. Any other code goes to the check below and then on to
    // chooseManeuver with the vector aimKick left.
    if (res == 3) {
      int q = (398 << 8) / UnitSprite.aimSpeed;
      UnitSprite.aimVx = (UnitSprite.aimVx * q) >> 8;
      UnitSprite.aimVy = (UnitSprite.aimVy * q) >> 8;
      UnitSprite.aimVz = (UnitSprite.aimVz * q) >> 8;
      UnitSprite.aimSpeed = 398;
    } else {
      // A target well behind the heading, when this unit is lastLeader, is replaced by a high kick
      // straight along the heading.
      if ((UnitSprite.aimCosine < -UnitSprite.MAX_SPEED) && (GameEngine.lastLeader == unit))
        return setVelocityAt(900, 398, phase);
    }
    return unit.autopilot.chooseManeuver(phase);
  } 

  /**
   * Picks the first teammate near the ground reach of a lofted move at the given strength and in
   * the wide cone. Otherwise it moves straight ahead.
   */
  public final boolean playHighBall(int apexHeight, int strength, int phase) {
    if (!unit.autopilot.canPlayBall()) return false;
    int apex = apexHeight;
    int climb = MathUtil.sqrt((apex - Focus.focusZ) << 8);
    // The end height 481 is written as 6 * 80 + 1. The flight time is computed as in aimKick, and
    // focusZ must not exceed apex.
    int t = ((climb + MathUtil.sqrt((apex - (6 * 80 + 1)) << 8)) * UnitSprite.SCALE_B) >> 8;
    UnitSprite.aimVz = (climb * UnitSprite.SCALE_A) >> 8;
    UnitSprite.aimSpeed = strength;
    // The ground speed is what strength leaves after the lift. aimVz must not exceed strength.
    int ground = MathUtil.sqrt(strength * strength - UnitSprite.aimVz * UnitSprite.aimVz);
    int reach = (t * ground) >> 8;
    int ca = MathUtil.cosine(unit.heading);
    int sa = MathUtil.sine(unit.heading);
    byte[] slots = GameEngine.sideQueue[unit.side];
    UnitSprite uu;
    // Mates are tried in queue order, and the first inactive slot ends the scan.
    for (int n = 0; n < 11; n++) {
      if ((uu = GameEngine.unitSlots[slots[n]]).inactive) break;
      UnitSprite.aimVx = uu.posX - unit.posX;
      UnitSprite.aimVy = uu.posY - unit.posY;
      if ((UnitSprite.aimDistance = MathUtil.distance(UnitSprite.aimVx, UnitSprite.aimVy)) == 0) continue;
      // A mate qualifies when its distance is within 512 of the ball's ground reach.
      if (MathUtil.absValue(UnitSprite.aimDistance - reach) > 512) continue;
      // It must also lie inside the facing cone given by MAX_SPEED on the 256 cosine scale.
      if (UnitSprite.aimVx * ca + UnitSprite.aimVy * sa < UnitSprite.aimDistance * UnitSprite.MAX_SPEED)
        continue;
      // Only the horizontal part is rescaled to ground. aimVz and aimSpeed were already set above.
      int q = (ground << 8) / UnitSprite.aimDistance;
      UnitSprite.aimVx = (q * UnitSprite.aimVx) >> 8;
      UnitSprite.aimVy = (q * UnitSprite.aimVy) >> 8;
      return unit.autopilot.chooseManeuver(phase);
    }
    // With no mate found, the ball goes along the heading at the same ground speed and lift.
    UnitSprite.aimVx = (ground * ca) >> 8;
    UnitSprite.aimVy = (ground * sa) >> 8;
    return unit.autopilot.chooseManeuver(phase);
  } 

  public final boolean playOneTwo(UnitSprite mate, boolean requireClear, int phase) {
    // Side 0 skips the random roll. Other sides need rollChance on stats[0].
    if ((unit.side != 0) && (!rollChance(0))) return false;
  
    if (!unit.autopilot.canPlayBall()) return false;
  
    if ((mate != null) && (mate != unit)) {
      // A flat pass (apex 0) at strength 355 with the facing check.
      int res = unit.autopilot.aimKick(mate.leadX, mate.leadY, 0, 0, 355, true);
      if (res == 0) {
        if ((requireClear) && (!unit.autopilot.isPathClear(1024))) return false;
      
        if (!unit.autopilot.chooseManeuver(phase)) return false;
        // The run is set up only after the maneuver has started, and the fallback paths below
        // never start it.
        startOneTwo(mate);
        return true;
      } else {
        if (requireClear) return false;
      
        if (res == 3) {
          int q = (355 << 8) / UnitSprite.aimSpeed;
          UnitSprite.aimVx = (UnitSprite.aimVx * q) >> 8;
          UnitSprite.aimVy = (UnitSprite.aimVy * q) >> 8;
          UnitSprite.aimVz = (UnitSprite.aimVz * q) >> 8;
          UnitSprite.aimSpeed = 355;
          return unit.autopilot.chooseManeuver(phase);
        }
      }
    } else {
      if (requireClear) return false;
    }
  
    return setVelocityAt(0, 256, phase);
  }

  public final boolean startOneTwo(UnitSprite mate) {
    if ((mate == null) || (mate == unit)) return false;
    
    // The passer becomes the return-pass unit, which the mate's playReturnPass reads.
    UnitSprite.returnPassUnit = unit;
    if (unit.side == 0) {
      // Seek point 3840 ahead toward the opponent goal, clamped to offsideLines for this side.
      UnitSprite.runPoint[0] = unit.posX + 3840;
      if (UnitSprite.runPoint[0] > GameEngine.offsideLines[unit.side])
        UnitSprite.runPoint[0] = GameEngine.offsideLines[unit.side];
    } else if (unit.side == 1) {
      UnitSprite.runPoint[0] = unit.posX - 3840;
      if (UnitSprite.runPoint[0] < GameEngine.offsideLines[unit.side])
        UnitSprite.runPoint[0] = GameEngine.offsideLines[unit.side];
    }
    // The run point lies 2560 away from the mate's y, on the side facing the passer. Example: a
    // mate above the passer's y gives mate.posY - 2560.
    if (mate.posY - unit.posY >= 0)
      UnitSprite.runPoint[1] = mate.posY - 2560;
    else
      UnitSprite.runPoint[1] = mate.posY + 2560;
    // The y coordinate is clamped to ±8704, the same bounds findPassTarget uses for lead points.
    if (UnitSprite.runPoint[1] > 8704)
      UnitSprite.runPoint[1] = 8704;
    else if (UnitSprite.runPoint[1] < -8704)
      UnitSprite.runPoint[1] = -8704;
    // runningUnit is the passer, so followRun moves the passer toward runPoint.
    UnitSprite.runningUnit = unit;
    return true;
  }

  public final boolean playReturnPass() {
    // Only a teammate other than this unit counts as a return-pass target.
    if ((UnitSprite.returnPassUnit != null) && UnitSprite.returnPassUnit.side == unit.side && UnitSprite.returnPassUnit != unit) {
      // On success, passIntoSpace may also set runPoint and runningUnit to the return-pass unit.
      if (passIntoSpace(UnitSprite.returnPassUnit, false, 16)) {
        UnitSprite.returnPassUnit = null;
        return true;
      } else {
        // On failure the unit keeps moving at 111. A side candidate heads for the point stored in
        // sideScores, and any other unit heads for the ball focus.
        unit.targetSpeed = 111;
        if (GameEngine.candidates[unit.side] == unit) 
          Steering.setWaypoint(unit, GameEngine.sideScores[unit.side][0], 
                        GameEngine.sideScores[unit.side][1], true, true);
        else Steering.setWaypoint(unit, Focus.focusX, Focus.focusY, true, true);
      } 
    } 
    return false;
  } 

  public final boolean followRun() {
    if (UnitSprite.runningUnit == unit) {
      // Within 1024 of the run point the run counts as finished, and runningUnit is cleared below.
      if (MathUtil.distance(UnitSprite.runPoint[0] - unit.posX, 
                             UnitSprite.runPoint[1] - unit.posY) >= 1024) {
        int px = UnitSprite.runPoint[0] - Focus.focusX;
        int py = UnitSprite.runPoint[1] - Focus.focusY;
        // A ball moving away from the run point ends the run early, but only when no return pass
        // is pending.
        if ((px * Focus.velocityX + py * Focus.velocityY < 0) && (UnitSprite.returnPassUnit == null)) {
          UnitSprite.runningUnit = null;
          return false;
        }
        
        // The unit is steered to the run point at speed 111, and behaviourFlags is set to 1.
        Steering.setWaypoint(unit, UnitSprite.runPoint[0], UnitSprite.runPoint[1], true, false);
        unit.targetSpeed = 111;
        unit.behaviourFlags = 1;
        return true;
      }
      UnitSprite.runningUnit = null;
    } 
    return false;
  }

  public final boolean throwTo(UnitSprite target, boolean requireClear, int phase) {
    if (!unit.autopilot.canPlayBall()) return false;
    if (target != null) {
      // A throw aims at the target's current position rather than its lead point, with end height
      // 214, apex 528 and strength 199.
      if (unit.autopilot.aimKick(target.posX, target.posY, 214, 528, 199, true) == 0) {
        if ((requireClear) && (!unit.autopilot.isPathClear(1024)) ||
            !unit.autopilot.chooseManeuver(29)) return false;
        return true;
      }
    } else {
      byte[] slots = GameEngine.sideQueue[unit.side];
      UnitSprite mate;
      // Same slot order as findPassTarget. Stops at the first inactive slot.
      for (int n = 0; n < 11 && !(mate = GameEngine.unitSlots[slots[n]]).inactive; n++) {
        // In queue order the first active mate other than the unit is chosen if its leadX lies
        // within ±13440, aimKick returns 0 and, when required, the path is clear.
        if ((mate.leadX <= 13440) && (mate.leadX >= -13440) && (mate != unit) &&
            (unit.autopilot.aimKick(mate.posX, mate.posY, 214, 528, 199, true) == 0) &&
            ((!requireClear) || (unit.autopilot.isPathClear(1024)))) {
          return unit.autopilot.chooseManeuver(29);
        }
      }
    }
    // Without requireClear, the fallback throws along the heading at height 528 and strength 199.
    if (requireClear) return false;
    return setVelocityAt(528, 199, 29);
  }

  public final boolean shootAtGoal(int phase) {
    if (!unit.autopilot.canPlayBall()) return false;
    int goalX = 13440;
    if (unit.side == 1) goalX = -13440;
    // The goal-side choice is drawn only when GameEngine.phase is 0 and no choice is stored yet.
    // It comes from randomBelow(3) - 1.
    if ((GameEngine.phase == 0) && (UnitSprite.actionState[4] == 0))
      UnitSprite.actionState[4] = MathUtil.randomBelow(3) - 1;
    int goalY = 0;
    // A positive choice aims at y 837, a negative one at -837, and zero aims at the centre.
    if (UnitSprite.actionState[4] > 0) goalY = 837;
    else if (UnitSprite.actionState[4] < 0) goalY = -837;
    int power;
    // Power grows with actionState[3]. Example: 0 gives 355, 152 gives 355 + 70 = 425, and 153 or
    // more gives 426.
    if (UnitSprite.actionState[3] < 153) power = 355 + ((UnitSprite.actionState[3] * 118) >> 8);
    else power = 426;
    UnitSprite.aimVx = goalX - unit.posX;
    UnitSprite.aimVy = goalY - unit.posY;
    // A unit exactly on the aim point gives zero distance and no shot.
    if ((UnitSprite.aimDistance = MathUtil.distance(UnitSprite.aimVx, UnitSprite.aimVy)) == 0) return false;
    // A goal behind the unit is rejected only when the unit is farther out than targetSpeed.
    if ((UnitSprite.aimVx * MathUtil.cosine(unit.heading) + UnitSprite.aimVy * MathUtil.sine(unit.heading) <
         -UnitSprite.aimDistance * UnitSprite.MAX_SPEED) && (unit.dist > unit.targetSpeed)) return false;
    int lift;
    // Lift grows with actionState[3]. Example: 0 gives 28, 153 gives 28 + 28 = 56, and 154 gives
    // 66, a step up at the boundary.
    if (UnitSprite.actionState[3] <= 153) lift = 28 + ((UnitSprite.actionState[3] * 47) >> 8);
    else lift = 66 + (((UnitSprite.actionState[3] - 153) * 69) >> 8);
    // A ball above 428 loses 28 of lift.
    if (Focus.focusZ > 428) lift -= 28;
    // The horizontal part is first scaled to power, and the lift is lift * power / 256. Example:
    // power 355 with lift 28 gives aimVz 38.
    int q = (power << 8) / UnitSprite.aimDistance;
    UnitSprite.aimVx = (UnitSprite.aimVx * q) >> 8;
    UnitSprite.aimVy = (UnitSprite.aimVy * q) >> 8;
    UnitSprite.aimVz = (lift * power) >> 8;
    int len;
    if ((len = MathUtil.length3(UnitSprite.aimVx, UnitSprite.aimVy, UnitSprite.aimVz)) == 0) return false;
    // Renormalizing brings the full 3D length back to about power, which shortens the horizontal
    // part to make room for the lift.
    int scale = (power << 8) / len;
    UnitSprite.aimVx = (UnitSprite.aimVx * scale) >> 8;
    UnitSprite.aimVy = (UnitSprite.aimVy * scale) >> 8;
    UnitSprite.aimVz = (UnitSprite.aimVz * scale) >> 8;
    UnitSprite.aimSpeed = power;
    // The stored goal side and actionState[5] are reset only when the shot starts.
    if (unit.autopilot.chooseManeuver(phase)) {
      UnitSprite.actionState[4] = 0;
      UnitSprite.actionState[5] = 0;
      return true;
    }
    return false;
  }

  public final boolean shootRandom(boolean wide, int budget, int phase) {
    // A negative budget skips both the random roll and the path check.
    if ((budget >= 0) && (!rollChance(0))) return false;
    if (!unit.autopilot.canPlayBall()) return false;
    int goalX;
    if (unit.side == 0) goalX = 13440;
    else goalX = -13440;
    // The shot is refused only when the unit stands at or beyond the goal line it shoots at.
    if ((goalX > unit.posX) ^ (unit.side == 0)) return false;
    int goalY;
    if (wide) {
      // A wide shot aims at 546 to 1091 on a random side of the centre, and a normal one at -1093
      // to 1092.
      if (MathUtil.randomBelow(2) == 0) goalY = 546 + MathUtil.randomBelow(546);
      else goalY = -546 - MathUtil.randomBelow(546);
    } else goalY = MathUtil.randomBelow(2186) - 1093;
    UnitSprite.aimVx = goalX - unit.posX;
    UnitSprite.aimVy = goalY - unit.posY;
    int height;
    // Beyond 1408 the target height is 192 to 659, and nearer it is 36 to 191.
    if ((UnitSprite.aimDistance = MathUtil.distance(UnitSprite.aimVx, UnitSprite.aimVy)) > 1408)
      height = MathUtil.randomBelow(468) + 156 + 36;
    else height = MathUtil.randomBelow(156) + 36;
    // aimVz briefly holds the height to climb, which feeds vd below.
    UnitSprite.aimVz = height - Focus.focusZ;
    // hd is aimDistance / 32 and vd is the climb / 16, the scaled terms of the ballistic equation
    // solved below.
    int hd = UnitSprite.aimDistance << 3 >> 8;
    int vd = UnitSprite.aimVz << 3 >> 7;
    int disc;
    // A negative discriminant means no trajectory at speed 426 reaches the point, so no shot is
    // made.
    if ((disc = 708 * (708 - vd) - hd * hd) < 0) return false;
    // horiz is the squared horizontal speed, flat is its root, and the lift is what remains of 426
    // squared. horiz must stay at or below 426 * 426.
    int horiz = (708 - (vd >> 1) + MathUtil.sqrt(disc)) << 7;
    int flat = MathUtil.sqrt(horiz);
    UnitSprite.aimVx = UnitSprite.aimVx * flat / UnitSprite.aimDistance;
    UnitSprite.aimVy = UnitSprite.aimVy * flat / UnitSprite.aimDistance;
    UnitSprite.aimVz = MathUtil.sqrt(426 * 426 - horiz);
    UnitSprite.aimSpeed = 426;
    // The path check comes after the vector is built because it reads the final aimSpeed and
    // direction.
    if ((budget >= 0) && (!unit.autopilot.isPathClear(budget))) return false;
    return unit.autopilot.chooseManeuver(phase);
  }

  public final boolean shootForward(int phase) {
    if (!unit.autopilot.canPlayBall()) return false;
    int power;
    // Same power curve as shootAtGoal. Example: actionState[3] 0 gives 355.
    if (UnitSprite.actionState[3] < 153) power = 355 + ((UnitSprite.actionState[3] * 118) >> 8);
    else power = 426;
    int lift;
    if (UnitSprite.actionState[3] <= 153) lift = 28 + ((UnitSprite.actionState[3] * 47) >> 8);
    else lift = 66 + (((UnitSprite.actionState[3] - 153) * 69) >> 8);
    // The heading's 256 scale unit vector plus the lift is normalized to power. Example: (256, 0,
    // 28) has length 257, scale 353, giving aimVx 353 and aimVz 38.
    UnitSprite.aimVx = MathUtil.cosine(unit.heading);
    UnitSprite.aimVy = MathUtil.sine(unit.heading);
    UnitSprite.aimVz = lift;
    int len;
    if ((len = MathUtil.length3(UnitSprite.aimVx, UnitSprite.aimVy, UnitSprite.aimVz)) == 0) return false;
    int scale = (power << 8) / len;
    UnitSprite.aimVx = (UnitSprite.aimVx * scale) >> 8;
    UnitSprite.aimVy = (UnitSprite.aimVy * scale) >> 8;
    UnitSprite.aimVz = (UnitSprite.aimVz * scale) >> 8;
    UnitSprite.aimSpeed = power;
    return unit.autopilot.chooseManeuver(phase);
  }

  public final boolean trySidestep(int phase) {
    if (!unit.autopilot.canPlayBall()) return false;
    Autopilot pilot = unit.autopilot;
    if ((pilot.unit.spriteModel.canDo(36)) && (pilot.unit.spriteModel.canDo(37))) {
      // A low ball 4 steps ahead must land within 240 of where the unit will be after two steps of
      // its velocity.
      Focus.predict(4);
      if ((Focus.predictedZ <= 72) &&
          (MathUtil.distance(Focus.predictedX - pilot.unit.posX - (pilot.unit.velX << 1),
                              Focus.predictedY - pilot.unit.posY - (pilot.unit.velY << 1)) < 240)) {
        ActorUpdater.setAction(38, 20, phase, pilot.unit);
        return true;
      }
      return false;
    }
    return false;
  }

  public final boolean considerSidestep() {
    // stats[0] below 10 never sidesteps.
    if (unit.stats[0] < 10) return false;
  
    // Deep in the attacking end, beyond ±12032, no sidestep is tried.
    if (((unit.side == 0) && (unit.posX > 12032)) || 
        ((unit.side == 1) && (unit.posX < -12032)))
      return false;
    int ca = MathUtil.cosine(unit.heading);
    int sa = MathUtil.sine(unit.heading);
    // The heading must point toward the attacking x direction: non-negative cosine for side 0 and
    // negative cosine for side 1.
    if ((unit.side == 1) ^ (ca < 0)) return false;
    // The heading must also be close to the x axis (|sine| under twice |cosine|). The phase is
    // fixed at 5 * 3.
    if (MathUtil.absValue(sa) < MathUtil.absValue(ca << 1)) return trySidestep(5 * 3);
    return false;
  } 

  public final boolean carryToTarget(int phase) {
    // targetX/Y are absolute when absoluteTarget is set, otherwise a direction.
    if ((unit.autopilot.canPlayBall()) && ((unit.flagsMask & 4) != 0)) {
      int dx;
      int dy;
      if (unit.absoluteTarget) {
        dx = unit.targetX - unit.posX;
        dy = unit.targetY - unit.posY;
      } else {
        dx = unit.targetX;
        dy = unit.targetY;
      }
      int len;
      if ((len = MathUtil.distance(dx, dy)) == 0) return false;
      int pace;
      // When inputHistory[0] has none of the masked bits, pace is sqrt(16 * speed *
      // inputHistory[2]) and below 33 there is no touch. Otherwise pace comes from the speed bands
      // 155, 113, 56 or 0.
      if ((GameCanvas.inputHistory[0] & 0x1ef0f) == 0) {
        if ((pace = MathUtil.sqrt(16 * unit.speed * GameCanvas.inputHistory[2])) < 33) return false;
      } else if (unit.speed >= 97) pace = 155;
      else if (unit.speed > 33) pace = 113;
      else if (unit.speed > 14) pace = 56;
      else pace = 0;
      // The kick vector has length pace along (dx, dy) and no lift.
      int q = (pace << 8) / len;
      unit.kickX = (dx * q) >> 8;
      unit.kickY = (dy * q) >> 8;
      unit.kickZ = 0;
      // Nearby opponents are checked before the ball is kicked, always with phase 17.
      beatNearbyOpponents(17);
      Focus.kick(unit, false);
      unit.requestAction(phase, true);
      return true;
    }
    return false;
  }
  
  public final boolean avoidObstacles() {
    if (!unit.autopilot.canPlayBall()) return false;
    if ((unit.flagsMask & 4) == 0) return false;
    
    // Pull towards the goal, push away from nearby opponents.
    int bx = 0;
    int by = 0;
    int goalX = unit.side == 0 ? 13440 : -13440;
    int px = goalX - Focus.focusX;
    int mm;
    // The goal pull has length about 113, since 28928 = 113 * 256, and runs from the ball toward
    // (goalX, 0).
    if ((mm = MathUtil.distance(px, Focus.focusY)) != 0) {
      int q = 28928 / mm;
      bx = 0 + ((px * q) >> 8);
      by = 0 - ((Focus.focusY * q) >> 8);
    }
    // Every slot in the other block pushes, without an inactive check. The push is about 115712 /
    // distance. Example: an opponent 1024 away gives mm2 4096, q 28 and a push of 112.
    for (int i = 11 - unit.slotOffset, u = i + 11; i != u; i++) {
      UnitSprite uu = GameEngine.unitSlots[i];
      int px2 = uu.posX - unit.posX;
      int py2 = uu.posY - unit.posY;
      int mm2;
      // A zero scaled squared distance is skipped, which also avoids dividing by zero.
      if ((mm2 = (px2 * px2 + py2 * py2) >> 8) == 0) continue;
      int q = (113 << 10) / mm2;
      bx -= (px2 * q) >> 8;
      by -= (py2 * q) >> 8;
    } 
    // Near a touchline or goal line, the component that would push the ball further out is cut to
    // zero.
    if (Focus.focusX <= -12416)
      bx = MathUtil.max(bx, 0);
    else if (Focus.focusX >= 12416)
      bx = MathUtil.min(bx, 0);
    if (Focus.focusY <= -7680)
      by = MathUtil.max(by, 0);
    else if (Focus.focusY >= 7680)
      by = MathUtil.min(by, 0);
    int ds;
    // A combined vector weaker than 33 means no touch is made.
    if ((ds = MathUtil.distance(bx, by)) < 33) return false;
    int d;
    // The touch is slow (56) when the vector points behind the heading, and otherwise 113 or 155
    // by the unit's speed.
    if (bx * MathUtil.cosine(unit.heading) + 
        by * MathUtil.sine(unit.heading) < 0) d = 56;
    else if (unit.speed < 97) d = 113;
    else
      d = 155;
    int q = (d << 8) / ds;
    unit.kickX = (bx * q) >> 8;
    unit.kickY = (by * q) >> 8;
    unit.kickZ = 0;
    beatNearbyOpponents(17);
    Focus.kick(unit, false);

    // Unlike carryToTarget, no requestAction follows the kick.
    return true;
  } 

  public final boolean trySlideTackle(int phase) {
    // A slide needs an opposing lastToucher, sideScores[side][5] not equal to 1, no ball flag bit
    // 4, no status bit 1, and flag bit 1 set.
    if ((GameEngine.lastToucher != null) && 
        (GameEngine.lastToucher.side != unit.side) && 
        (GameEngine.sideScores[unit.side][5] != 1) && 
        ((unit.flagsMask & 4) == 0) &&
        ((unit.status & 1) == 0) && 
        ((unit.flagsMask & 1) != 0)) {
      // When (dx, dy) lies within the cone where the cosine exceeds 32/256, the heading snaps to
      // it and the velocity is rebuilt at the current speed.
      if (MathUtil.cosine(unit.heading) * unit.dx + 
          MathUtil.sine(unit.heading) * unit.dy >
          32 * unit.dist) {
        unit.heading = MathUtil.angleOf(unit.dx, 
                                             unit.dy);
        unit.velX = (MathUtil.cosine(unit.heading) * unit.speed) >> 8;
        unit.velY = (MathUtil.sine(unit.heading) * unit.speed) >> 8;
      }
    
      // The directed slides 24 and 25 need dist between 240 and 540 exclusive and the toucher 200
      // to 480 away.
      if ((unit.dist > 240) && 
          (unit.dist < 540)) {
        int px = GameEngine.lastToucher.posX - unit.posX;
        int py = GameEngine.lastToucher.posY - unit.posY;
        int mm = MathUtil.distance(px, py);
        if ((mm > 200) && (mm < 480)) {
          int ca = MathUtil.cosine(unit.heading);
          int sa = MathUtil.sine(unit.heading);
          // The toucher must be ahead, and the two headings' cosine must exceed cosine(32).
          if ((ca * px + sa * py > 0) && 
              ((ca * MathUtil.cosine(GameEngine.lastToucher.heading) + 
                sa * MathUtil.sine(GameEngine.lastToucher.heading)) >> 8 > MathUtil.cosine(32))) {
            // The sign of the heading's cross product with the toucher offset picks mode 25 for a
            // negative result and mode 24 otherwise.
            if (MathUtil.cosine(unit.heading) * py < 
                MathUtil.sine(unit.heading) * px)
              ActorUpdater.setAction(38, 25, phase, unit);
            else
              ActorUpdater.setAction(38, 24, phase, unit);
            return true;
          } 
        } 
      } 
      // Every other qualifying case uses the plain slide, mode 23.
      ActorUpdater.setAction(38, 23, phase, unit);
      return true;
    } 
    return false;
  } 

  public final boolean considerSlideTackle() {
    // Only side 1 units, a low ball, a cool-down after lastKickFrame, and a random roll.
    if ((unit.side != 0) && 
        (GameEngine.sideScores[1 - unit.side][5] != 0) && 
        (unit.dist <= 540) && (Focus.focusZ <= 72) && 
        ((UnitSprite.lastKickFrame + GameEngine.sideTables[unit.side][11]) <= GameCanvas.frameCounter) && 
        (rollChance(2))) {
      // The ball direction must lie within the same cone as trySlideTackle's turn, and the phase
      // is fixed at 5 * 3.
      if (MathUtil.cosine(unit.heading) * unit.dx + 
          MathUtil.sine(unit.heading) * unit.dy >= 
          32 * unit.dist)
        return trySlideTackle(5 * 3);

    } 
    return false;
  } 

  public final boolean resolveTackleContact(int x, int y) {
    boolean found = false;
    int focusDist = MathUtil.distance(x - Focus.focusX, y - Focus.focusY);
    // Every slot of both blocks is scanned, from the last index down.
    int n = GameEngine.unitSlots.length;
    while (n-- > 0) {
      UnitSprite uu;
      // The unit itself, units with status bit 1, and units already in state 38 with action 14 or
      // 10 are ignored.
      if (((uu = GameEngine.unitSlots[n]) != unit) && ((uu.status & 1) == 0) &&
          ((uu.state != 38) || (uu.action != 14) && (uu.action != 10))) {
        int gap = MathUtil.distance(x - uu.posX, y - uu.posY);
        if (gap < 160) {
          // facing is the cosine of the angle between the two headings on the 256 scale.
          int facing = (MathUtil.cosine(unit.heading) * MathUtil.cosine(uu.heading) +
                        MathUtil.sine(unit.heading) * MathUtil.sine(uu.heading)) >> 8;
          // Opponents within 160. When this unit is lastToucher, only those facing nearly the
          // same way count.
          if ((uu.side != unit.side) && ((GameEngine.lastToucher != unit) || (facing > MathUtil.cosine(16)))) {
            found = true;
            int severity;
            // Severity 2 applies when the headings are close (above cosine(21)) or when the unit
            // is not lastToucher and the ball is farther than 240 away. Otherwise the severity is
            // 1 above cosine(42) and 0 below it.
            if ((facing <= MathUtil.cosine(21)) && ((GameEngine.lastToucher == unit) || (focusDist <= 240))) {
              if (facing > MathUtil.cosine(42)) severity = 1;
              else severity = 0;
            } else severity = 2;
            GameLogic.recordFoul(unit, x, y, severity);
            // Each qualifying opponent gets action 14 and a recorded foul, so several fouls can be
            // recorded in one call.
            ActorUpdater.setAction(38, 14, 18, uu);
            continue;
          }
          // Units within 160 that are not counted as fouled, whether teammates or opponents
          // failing the facing rule, get action 10 and do not set found.
          ActorUpdater.setAction(38, 10, 18, uu);
        }
      }
    }
    return found;
  } 

  public final boolean beatNearbyOpponents(int phase) {
    boolean res = false;
    int i = 11 - unit.slotOffset;
    int u = i + 11;
    while (i != u) {
      UnitSprite uu = GameEngine.unitSlots[i];
      boolean alerted = false;
      // Only active opponents with flag bit 4 are considered.
      if ((!uu.inactive) && 
          (uu != null) && 
          (uu.side != unit.side) && 
          ((uu.flagsMask & 4) != 0) && 
          (!uu.inactive)) {
        // Units already down, units farther than 480 away, or units with a higher stats[3] in
        // steps of 4 are left alone. Example: 13 against 15 gives 3 against 3, so the opponent is
        // knocked.
        if (((uu.status & 1) != 0) || 
            ((uu.state == 38) && ((uu.action == 10) || (uu.action == 14) || 
                                 (uu.action == 23) || (uu.action == 24) || 
                                 (uu.action == 25)))) alerted = false;
        else if (MathUtil.distance(uu.posX - unit.posX, 
                                    uu.posY - unit.posY) > 480)
          alerted = false;
        else if ((unit.stats[3] >> 2) < (uu.stats[3] >> 2))
          alerted = false;
        else {
          // Each knocked opponent gets action 10 with phase 17, and the result reports whether any
          // was hit.
          ActorUpdater.setAction(38, 10, 17, uu);
          alerted = true;
        } 
      } 
      if (alerted) res = true;
      i++;
    } 
    return res;
  }

  public final boolean tryStandingTackle(int phase) {
    // A standing tackle needs an opposing lastToucher with flag bit 2, a ball at or below 72, and
    // the unit's flag bit 1.
    if ((GameEngine.lastToucher != null) && (GameEngine.lastToucher.side != unit.side) && 
        ((GameEngine.lastToucher.flagsMask & 2) != 0) && 
        (Focus.focusZ <= 72) && 
        ((unit.flagsMask & 1) != 0)) {
      // Within 420 and inside the cosine(42) cone, the unit turns to face (dx, dy) before starting
      // mode 22.
      if ((unit.dist < 420) && 
          (MathUtil.cosine(unit.heading) * unit.dx + 
           MathUtil.sine(unit.heading) * unit.dy > 
           MathUtil.cosine(42) * unit.dist)
         ) {
        unit.heading = MathUtil.angleOf(unit.dx, 
                                             unit.dy);
        unit.velX = (MathUtil.cosine(unit.heading) * unit.speed) >> 8;
        unit.velY = (MathUtil.sine(unit.heading) * unit.speed) >> 8;
        ActorUpdater.setAction(38, 22, phase, unit);
        return true;
      } 
      return false;
    } 
    return false;
  } 

  public final boolean considerStandingTackle() {
    // The roll runs first, so it is drawn even when the other conditions fail. The phase is fixed
    // at 5 * 3.
    return ((rollChance(2)) && (((unit.flagsMask & 4) != 0) ||
                                       (GameEngine.lastToucher == null) ||
                                       (GameEngine.lastToucher.speed <= 0)) &&
               tryStandingTackle(5 * 3));
  } 

  public final boolean tryIntercept() {
    // No interception is tried while the unit's own side holds the ball.
    if ((GameEngine.possessor != null) && (GameEngine.possessor.side == unit.side))
      return false;

    // Four height bands are checked in order, each with its own look-ahead: 142 to 428 after 2
    // steps, up to 142 after 4, 429 to 571 after 2, and 572 to 713 after 6. Each band also needs
    // the ball within 240.
    Focus.predict(2);
    if ((Focus.predictedZ <= 428) && (Focus.predictedZ >= 142) &&
        (MathUtil.distance(unit.posX - Focus.predictedX, 
                            unit.posY - Focus.predictedY) < 240)) {
      ActorUpdater.setAction(38, 28, 35, unit);
      return true;
    } 
    Focus.predict(4);
    if ((Focus.predictedZ <= 142) && 
        (MathUtil.distance(unit.posX - Focus.predictedX, 
                            unit.posY - Focus.predictedY) < 240)) {
      ActorUpdater.setAction(38, 27, 35, unit);
      return true;
    } 
    Focus.predict(2);
    if ((Focus.predictedZ > 428) && 
        (Focus.predictedZ <= 571) && 
        (MathUtil.distance(unit.posX - Focus.predictedX, 
                            unit.posY - Focus.predictedY) < 240)) {
      ActorUpdater.setAction(38, 30, 35, unit);
      return true;
    } 
    Focus.predict(6);
    if ((Focus.predictedZ > 571) && 
        (Focus.predictedZ <= 713) && 
        (MathUtil.distance(unit.posX - Focus.predictedX, 
                            unit.posY - Focus.predictedY) < 240)) {
      ActorUpdater.setAction(38, 31, 35, unit);
      return true;
    } 
    return false;
  } 

  public final void checkDiveSave(int phase) {
    // This reads the table entry that matches the current animation phase.
    int animPhase = unit.spriteModel.phase;
    int base = 0;
    int row;
    // Table row from the facing band: band 0 stays 0, bands 1..3 become 0..2, and 4 loses 2.
    if (unit.facingIndex == 0) row = unit.facingIndex;
    else if (unit.facingIndex < 4) row = unit.facingIndex - 1;
    else row = unit.facingIndex - 2;
    // Each sequence picks a block in mapData, with stride 60 or 48 per row and 6 per animation
    // phase. The point at base + 3 is the far end.
    if (unit.spriteModel.sequence >> 1 == 58) {
      base = 288 + row * 60 + animPhase * 6;
    } else if (unit.spriteModel.sequence >> 1 == 57) {
      base = 108 + row * 60 + animPhase * 6;
    } else if (unit.spriteModel.sequence >> 1 == 59) {
      base = 612 + row * 48 + animPhase * 6;
    } else if (unit.spriteModel.sequence >> 1 == 56) {
      base = 468 + row * 48 + animPhase * 6;
    }
    // When the sequence matches none of the four, base stays 0 and the first six entries are read.
    int far = base + 3;
    int sx = GameEngine.mapData[far];
    int sy = GameEngine.mapData[far + 1];
    int sz = GameEngine.mapData[far + 2];
    int tx = GameEngine.mapData[base];
    int ty = GameEngine.mapData[base + 1];
    int tz = GameEngine.mapData[base + 2];
    // For side 1 both points are mirrored in x.
    if (unit.side == 1) {
      sx = -sx;
      tx = -tx;
    }
    // Project both table points into world coordinates.
    int fz1 = (sz << 16) / 3672;
    // Both points use the same projection: y depends only on the table y, and x scales the table x
    // by a factor that grows with the projected y.
    int fy1 = unit.posY + ((sy * -38101) << 8) / ((sy * 209 + 420268 * 148) >> 8);
    int fx1 = unit.posX + sx * (fy1 * 209 - (-38101 << 8)) / 420268;
    int fz2 = (tz << 16) / 3672;
    int fy2 = unit.posY + ((ty * -38101) << 8) / ((ty * 209 + 420268 * 148) >> 8);
    int fx2 = unit.posX + tx * (fy2 * 209 - (-38101 << 8)) / 420268;
    // The midpoint of the two projected points overwrites the Focus prediction, so any earlier
    // prediction is lost.
    Focus.predictedX = (fx1 + fx2) >> 1;
    Focus.predictedY = (fy1 + fy2) >> 1;
    Focus.predictedZ = (fz1 + fz2) >> 1;
    // Both dot products positive means the ball lies between the two points along the segment.
    // nearLine then applies the side's distance tolerance.
    if (((Focus.focusX - fx2) * (fx1 - fx2) + (Focus.focusY - fy2) * (fy1 - fy2) +
         (Focus.focusZ - fz2) * (fz1 - fz2) > 0) &&
        ((Focus.focusX - fx1) * (fx2 - fx1) + (Focus.focusY - fy1) * (fy2 - fy1) +
         (Focus.focusZ - fz1) * (fz2 - fz1) > 0) &&
        MathUtil.nearLine(fx2, fy2, fz2, fx1, fy1, fz1, Focus.focusX, Focus.focusY, 
                        Focus.focusZ, GameEngine.sideTables[unit.side][16])) {
      // The ball is deflected when the dive is action 32 or 33 with phase below 11, or whenever
      // the ball's 3D speed is above 256.
      if (((unit.action == 33) || (unit.action == 32)) && (phase < 11) ||
          (MathUtil.length3(Focus.velocityX, Focus.velocityY, Focus.velocityZ) > 256)) {
        int ux = fx1 - fx2;
        int uy = fy1 - fy2;
        int speed = MathUtil.distance(Focus.velocityX, Focus.velocityY);
        int angle = MathUtil.angleOf(ux, uy);
        boolean outward = (unit.spriteModel.sequence >> 1 == 58) || (unit.spriteModel.sequence >> 1 == 59);
        // The new direction is the segment angle turned 32 one way or the other, depending on the
        // sequence and the side.
        if (outward ^ (unit.side == 1)) angle -= 32;
        else angle += 32;
        // Horizontal speed is halved, and vertical velocity is left as it was.
        Focus.velocityX = (MathUtil.cosine(angle) * (speed >> 1)) >> 8;
        Focus.velocityY = (MathUtil.sine(angle) * (speed >> 1)) >> 8;
        GameEngine.lastToucher = unit;
        return;
      }
      // Otherwise the unit catches the ball: it takes the focus, the ball stops and sits at the
      // midpoint.
      Focus.focusUnit = unit;
      Focus.velocityX = 0;
      Focus.velocityY = 0;
      Focus.velocityZ = 0;
      Focus.focusX = Focus.predictedX;
      Focus.focusY = Focus.predictedY;
      Focus.focusZ = Focus.predictedZ;
    }
  } 

  public final boolean decideAction() {
    // Each side acts only when the ball is in the half opposite to the goal it shoots at, meaning
    // negative x for side 0 and non-negative x for side 1.
    if ((Focus.focusX < 0) ^ (unit.side == 0)) return false;
                
    // The keeper block runs only inside |y| < 3753 and |x| > 10624, while the opponents hold the
    // ball or nobody does.
    if ((unit.posY < 3753) &&
        (unit.posY > -3753) &&
        ((unit.posX > 10624) || (unit.posX < -10624)) &&
        ((GameEngine.possessor == null) ||
         (GameEngine.possessor.side != unit.side))) {
      if (tryIntercept()) return true;
      
      if (!unit.divePlanned) {
        // A dive is planned only when futureFlags reports one of the masked bits and the heading
        // points in the side's attacking x direction.
        if (((Focus.futureFlags(36) & 0xc) != 0) &&
            (unit.side != 0 || MathUtil.cosine(unit.heading) > 0) &&
            (unit.side != 1 || MathUtil.cosine(unit.heading) < 0)) {
          int dx, dy;
          // Near its own goal centre the unit uses the fixed angle 64 for its line, and elsewhere
          // it uses heading + 64.
          if (((unit.side == 0) && (unit.posX < -12032) && (unit.posX > -13440) ||
               (unit.side == 1) && (unit.posX > 12032) && (unit.posX < 13440)) &&
              (unit.posY < 2345) && (unit.posY > -2345)) {
            dx = MathUtil.cosine(64);
            dy = MathUtil.sine(64);
          } else {
            dx = MathUtil.cosine(unit.heading + 64);
            dy = MathUtil.sine(unit.heading + 64);
          }
          // Find the first predicted ball segment crossing the unit's line.
          int[] acrossPoint = new int[3];
          int bestPoint = -1;
          // The ball path is walked for up to 15 steps, starting from predict(0), until one
          // segment crosses the unit's line.
          Focus.predict(0);
          int x1 = Focus.predictedX;
          int y1 = Focus.predictedY;
          int z1 = Focus.predictedZ;
          int step = 0;
          while (step < 15) {
            Focus.predict(step + 1);
            int x2 = Focus.predictedX;
            int y2 = Focus.predictedY;
            int z2 = Focus.predictedZ;
            if (!MathUtil.segmentCrosses(x1, y1, x2, y2, unit.posX, unit.posY, dx, dy)) {
              x1 = x2;
              y1 = y2;
              z1 = z2;
              step++;
              continue;
            }
            // The crossing point is the segment's midpoint, and bestPoint is the number of steps
            // until it.
            acrossPoint[0] = (x1 + x2) >> 1;
            acrossPoint[1] = (y1 + y2) >> 1;
            acrossPoint[2] = (z1 + z2) >> 1;
            bestPoint = step;
            break;
          }
          if (bestPoint != -1) {
            int ox = acrossPoint[0] - unit.posX;
            int oy = acrossPoint[1] - unit.posY;
            int span = MathUtil.distance(ox, oy);
            int ax = unit.posX;
            int ay = unit.posY;
            if (span != 0) {
              // The unit's reachable point moves toward the crossing by about sideTables[side][13]
              // per step. Example: 40 per step and bestPoint 5 give about 200.
              int q = (GameEngine.sideTables[unit.side][13] << 8) * bestPoint / span;
              ax += (ox * q) >> 8;
              ay += (oy * q) >> 8;
            }
            // The crossing must lie inside the goal lines, be at least 240 away, and be no nearer
            // than that reachable point.
            if ((acrossPoint[0] <= 13440) && (acrossPoint[0] >= -13440) && (span >= 240) &&
                (span >= MathUtil.distance(unit.posX - ax, unit.posY - ay))) {
              int angle = MathUtil.angleOf(ox, oy);
              // turnLeft combines the side with the sign of the crossing direction relative to the
              // heading.
              boolean turnLeft = (unit.side == 0) ^ (MathUtil.sine(angle - unit.heading) < 0);
              int ac = MathUtil.cosine(angle);
              int as = MathUtil.sine(angle);
              int absCos;
              if (ac >= 0) absCos = ac;
              else absCos = -ac;
              int row;
              // The row is 2 for directions near the x axis, 3 for steep positive y and 1 for
              // steep negative y.
              if (as >= 0) {
                if (as < (absCos >> 1)) row = 2;
                else row = 3;
              } else if (as > -(absCos >> 1)) row = 2;
              else row = 1;
              // Rows 1 to 3 become 0 to 2, to match the table layout.
              if (row != 0) {
                if (row < 4) row--;
                else row -= 2;
              }
              int px = unit.posX;
              int py = unit.posY;
              int bestGap = 8388607;
              int bestStep = -1;
              int stepDist = -1;
              int crossDist = -1;
              boolean curve = false;
              // First pass: 10 running steps taken from mapData[60 + row * 16 + n] along the
              // crossing direction. A step counts if it reaches past the crossing, and the
              // smallest height gap wins.
              for (int n = 0; n < 10; n++) {
                int cell = 60 + (row << 4) + n;
                px += (GameEngine.mapData[cell] * ac) >> 8;
                py += (GameEngine.mapData[cell] * as) >> 8;
                int[] reached = unit.computeOffsets(n >> 1, px, py, turnLeft, false);
                if ((MathUtil.distance(unit.posX - reached[0], unit.posY - reached[1]) >
                     MathUtil.distance(unit.posX - acrossPoint[0], unit.posY - acrossPoint[1])) &&
                    (MathUtil.absValue(reached[2] - acrossPoint[2]) < bestGap)) {
                  stepDist = MathUtil.distance(reached[0] - unit.posX, reached[1] - unit.posY);
                  crossDist = MathUtil.distance(acrossPoint[0] - unit.posX, acrossPoint[1] - unit.posY);
                  curve = false;
                  bestStep = n;
                  bestGap = MathUtil.absValue(reached[2] - acrossPoint[2]);
                }
              }
              int qx = unit.posX;
              int qy = unit.posY;
              // Second pass: the ground variant uses steps 4 to 9 from mapData[row * 20 + n]. It
              // also needs the ball above the reached height and shares bestGap, so it only wins
              // with a smaller gap.
              for (int n = 4; n < 10; n++) {
                int cell = row * 20 + n;
                qx += (GameEngine.mapData[cell] * ac) >> 8;
                qy += (GameEngine.mapData[cell] * as) >> 8;
                int[] reached = unit.computeOffsets(n >> 1, qx, qy, turnLeft, true);
                if ((MathUtil.distance(unit.posX - reached[0], unit.posY - reached[1]) >
                     MathUtil.distance(unit.posX - acrossPoint[0], unit.posY - acrossPoint[1])) &&
                    (acrossPoint[2] > reached[2]) &&
                    (MathUtil.absValue(reached[2] - acrossPoint[2]) < bestGap)) {
                  stepDist = MathUtil.distance(reached[0] - unit.posX, reached[1] - unit.posY);
                  crossDist = MathUtil.distance(acrossPoint[0] - unit.posX, acrossPoint[1] - unit.posY);
                  bestStep = n;
                  curve = true;
                  bestGap = MathUtil.absValue(reached[2] - acrossPoint[2]);
                }
              }
              // The plan is kept only when the ball reaches the crossing in fewer steps than the
              // chosen dive step.
              if (bestPoint < bestStep) {
                unit.headingTarget = angle;
                // headingStep is the crossing distance over the step distance on a 256 scale.
                // Without a chosen step it keeps its old value.
                if (stepDist != -1) unit.headingStep = (crossDist << 8) / stepDist;
                unit.diveGround = curve;
                unit.diveMirrored = turnLeft;
                unit.divePlanned = true;
              }
            }
          }
        }
      }
      // The planned dive waits (2 * (15 - stats[5])) >> 2 frames after the last kick. Example:
      // stats[5] 7 gives 4 frames.
      if ((unit.divePlanned) &&
          (GameCanvas.frameCounter >= UnitSprite.lastKickFrame + ((2 * (15 - unit.stats[5])) >> 2))) {
        // Ground dives use 32 and 33, air dives 34 and 35, and the mirrored flag picks between
        // each pair.
        if (unit.diveGround) {
          if (unit.diveMirrored) ActorUpdater.setAction(38, 33, 38, unit);
          else ActorUpdater.setAction(38, 32, 38, unit);
        } else if (unit.diveMirrored) ActorUpdater.setAction(38, 34, 38, unit);
        else ActorUpdater.setAction(38, 35, 38, unit);
        unit.divePlanned = false;
        return true;
      } 
      UnitSprite holder;
      // A rush needs an opponent holder with flag bit 2, a low ball and the ball in the box area:
      // |y| at most 5161 and |x| at least 9216.
      if (((holder = GameEngine.possessor) != null) && 
          (holder.side != unit.side) && 
          ((holder.flagsMask & 2) != 0) && 
          (Focus.focusZ <= 142) && 
          (Focus.focusY <= 5161) && 
          (Focus.focusY >= -5161) && 
          ((Focus.focusX <= -9216) || (Focus.focusX >= 9216))) {
        if ((unit.posY <= 3753) && (unit.posY >= -3753) &&
            ((unit.side != 0) || (unit.posX <= -10624)) &&
            ((unit.side != 1) || (unit.posX >= 10624))) {
          // The holder's position is extrapolated 6 steps from the ball position using the
          // holder's velocity, relative to the unit.
          int tx2 = Focus.focusX + 6 * holder.velX - unit.posX;
          int ty2 = Focus.focusY + 6 * holder.velY - unit.posY;
          if ((tx2 * MathUtil.cosine(unit.heading) + 
               ty2 * MathUtil.sine(unit.heading)) >= 0) {
            int nearest = 0x7fffff;
            // The nearest of the 7 extrapolated points must be within 498 for the rush action 13.
            for (int ticks = 0; ticks <= 6; ticks++) {
              int px, py;
              if (ticks == 6) {
                px = tx2;
                py = ty2;
              } else {
                px = Focus.focusX + ticks * holder.velX - unit.posX;
                py = Focus.focusY + ticks * holder.velY - unit.posY;
              }
              int mm;
              if ((mm = MathUtil.distance(px, py)) < nearest) nearest = mm;
            }
            if (nearest <= 498) {
              ActorUpdater.setAction(38, 13, 38, unit);
              return true;
            }
          }
        }
      }
    } 
    // While lockState is set, no pass, loft or carry is tried.
    if (GameEngine.lockState != 0) return false;

    // The first choice is a strict open pass with apex 1100 and strength 355, and passMode 2 means
    // no fallback kick.
    if (passToOpenMate(1100, 355, 2, 32)) return true;

    // A pursuit loft needs candidates on both sides, the own side touching last, and a
    // sideScores[3] lead for the other side of under 15.
    if ((GameEngine.candidates[1 - unit.side] != null) && 
        (GameEngine.candidates[unit.side] != null) && (GameEngine.lastToucher != null) && 
        (GameEngine.lastToucher.side == unit.side) && 
        ((GameEngine.sideScores[1 - unit.side][3] - GameEngine.sideScores[unit.side][3]) < 15) &&
        (loftToBestCell(32, true))) return true;

    // Outside its own deep zone, or out wide, the unit tries a non-pursuit loft.
    if (((unit.side == 0) && (unit.posX > -10624)) || 
        ((unit.side == 1) && (unit.posX < 10624)) || 
        (unit.posY > 4649) || (unit.posY < -4649))
      if (loftToBestCell(32, false)) return true;

    // When nothing else fits, the unit dribbles away from pressure toward the goal.
    return avoidObstacles();
  } 

  /**
   * The bound is 4 - stats[stat] / 4. Example: stats 0 to 3 give randomBelow(4), and 8 to 11 give
   * randomBelow(2).
   */
  public final boolean rollChance(int stat) {
    // Higher stats[stat] shrinks the random bound, making success more likely.
    if (MathUtil.randomBelow(4 - (unit.stats[stat] >> 2)) == 0) return true;

    return false;
  } 
}
