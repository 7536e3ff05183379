// Stand-in for the kd.bos host: the user service (no members are used)
package kd.bos.service;

public interface IUserService {
}
